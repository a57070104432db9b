/*
 * Plays an internet radio station through a MediaPlayer taken from MyApplication and shows the
 * station name and current song, which are read from stream metadata on a background timer. A Play
 * tap runs playMusic: it resets the player, prepares the stream asynchronously with a spinner and
 * starts a Timer that runs MyTimerTask. That task refreshes IcyStreamMeta and sets its didLoaded
 * callback, which posts through mHandler to update the title views and save each new song to
 * history. waitingFlag marks the time between the start of preparing and prepared, error or
 * cancel, and waitingCancel ends both the wait and the timer. The screen also offers a station
 * list fragment, history, web search, sharing, a review prompt, and banner and interstitial ads.
 */
package com.meldalor.jazz

import android.content.Intent
import android.content.pm.LabeledIntent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import java.util.Timer
import java.util.TimerTask

class PlayerActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * The same instance as MyApplication.mediaPlayer, so playback can already be running when this
     * activity is created.
     */
    private var mediaPlayer: MediaPlayer? = null
    var userDefault: UserDefault? = null
    /**
     * Created with the no-argument Handler during construction on the main thread, so runnables
     * posted from the Timer thread run on the UI thread.
     */
    val mHandler = Handler()
    // Update songTitle by Timer
    private var mainTimer: Timer? = null
    /**
     * Created on the first playMusic call and then reused; each later call only points streamUrl
     * at the new station.
     */
    var icyStreamMeta: IcyStreamMeta? = null
    private var mInterstitialAd: InterstitialAd? = null
    /**
     * True from the start of playMusic until the stream is prepared, fails, hits an IOException,
     * or waitingCancel runs; onClick reads it to decide what a Play tap does.
     */
    private var waitingFlag: Boolean = false
    // Restarts after MEDIA_ERROR_UNKNOWN since the stream last prepared.
    private var unknownErrorRetries = 0
    /**
     * The last title written to history, with commas removed; it starts empty, so an empty first
     * title is never saved.
     */
    var nowSongTitle = ""
    /**
     * Set to false for one second after the fragment is shown, so repeated taps do not stack
     * several fragments.
     */
    private var isEnableStationFragment: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Admob
        MobileAds.initialize(this) { }
        // keep screen
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_player)
        userDefault = UserDefault(this)
        // Holding the shared player here is what lets updatePlayButton below show Stop if a
        // station is already playing.
        mediaPlayer = MyApplication.mediaPlayer
        val playButton: Button = findViewById(R.id.playButton)
        val stationButton: Button = findViewById(R.id.stationButton)
        val historyButton: Button = findViewById(R.id.historyButton)
        val searchButton: Button = findViewById(R.id.searchButton)
        val shareButton: Button = findViewById(R.id.shareButton)
        val starButton: Button = findViewById(R.id.starButton)
        stationButton.setOnClickListener(this)
        playButton.setOnClickListener(this)
        historyButton.setOnClickListener(this)
        searchButton.setOnClickListener(this)
        shareButton.setOnClickListener(this)
        starButton.setOnClickListener(this)
        updatePlayButton()
        hideProgress()
    }

    override fun onResume() {
        super.onResume()
        userDefault?.clearPlsCache()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        loadAdBanner()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The metadata timer holds this activity, so it ends with it.
        mainTimer?.cancel()
    }

    private fun waitingCancel() {
        mainTimer?.cancel()
        mainTimer = null
        hideProgress()
        waitingFlag = false
    }

    private fun playMusic() {
        // Non-null once onCreate has run; an empty url means no station has been chosen yet.
        val urlString = userDefault!!.url
        val stationTitle = userDefault!!.stationTitle
        // When no special station, show station fragment.
        if (urlString == "") {
            showStationFragment()
            return
        }
        updateStationTitleView(stationTitle)
        try {
            // Cancels any earlier timer and spinner before a new timer is made below, so only one
            // metadata poll runs at a time.
            this.waitingCancel()
            waitingFlag = true
            // reset returns the player to the idle state, the only state from which setDataSource
            // is allowed, whatever it was doing before.
            mediaPlayer!!.reset()
            // SDK21, AudioAttributes
            if (Build.VERSION.SDK_INT >= 21) {
                val attr = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                mediaPlayer!!.setAudioAttributes(attr)
            } else {
                mediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
            }
            // Set MediaPlayer
            val url = Uri.parse(urlString)
            mediaPlayer!!.setDataSource(this, url)
            // Playing
            try {
                mediaPlayer!!.prepareAsync()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
            // Clearing unknownErrorRetries here means the three-retry limit counts only failures
            // in a row; a good prepare starts the count again.
            mediaPlayer!!.setOnPreparedListener { mp ->
                mp.start()
                hideProgress()
                updatePlayButton()
                waitingFlag = false
                unknownErrorRetries = 0
            }
            mediaPlayer!!.setOnErrorListener { _, what, extra ->
                // The wait ends with the error: no spinner and no metadata polling, and the next
                // tap on Play starts the station again.
                this.waitingCancel()
                val errorMessage = StringBuilder()
                errorMessage.append("Media Player Error: ")
                when (what) {
                    MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK -> {
                        errorMessage.append("Not Valid for Progressive Playback")
                        this.connectErrorAlert("Not Valid for Progressive Playback")
                    }
                    MediaPlayer.MEDIA_ERROR_SERVER_DIED -> {
                        errorMessage.append("Server Died")
                        this.connectErrorAlert("This station server is died.")
                    }
                    MediaPlayer.MEDIA_ERROR_UNKNOWN -> {
                        errorMessage.append("MEDIA_ERROR_UNKNOWN")
                        // MEDIA_ERROR_UNKNOWN restarts playback through playMusic, which resets
                        // the player, up to three times in a row; then the error is shown.
                        if (unknownErrorRetries < 3) {
                            // Example: the first three unknown errors restart with the counter at
                            // 1, 2 and 3; the fourth shows the toast and sets it back to 0.
                            unknownErrorRetries++
                            this.playMusic()
                        } else {
                            unknownErrorRetries = 0
                            this.connectErrorAlert("This station cannot be reached.")
                        }
                    }
                    else -> {
                        errorMessage.append(" Non standard ($what)")
                        this.connectErrorAlert("$what")
                    }
                }
                Log.e("onError", errorMessage.append(" ($what) $extra").toString())
                // Returning false tells MediaPlayer the error was not handled, so it goes on to
                // call a completion listener if one is set.
                false
            }
            showProgress()
        } catch (e: IOException) {
            // setDataSource can throw IOException; the spinner and wait flag are cleared, but the
            // metadata timer below is still started.
            hideProgress()
            waitingFlag = false
        }
        if (icyStreamMeta == null) {
            icyStreamMeta = IcyStreamMeta()
        }
        // Reassigned on every call, so the poller always reads the station that was just started.
        icyStreamMeta!!.streamUrl = URL(urlString)
        mainTimer = Timer()
        val timerTask = MyTimerTask()
        // Metadata is fetched 100 ms after play starts and then every 10 seconds until
        // waitingCancel or onDestroy cancels the timer.
        mainTimer!!.schedule(timerTask, 100, 10000)
    }

    private fun connectErrorAlert(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    // click
    override fun onClick(sender: View) {
        // Every button uses this one listener, and the view id picks the action.
        when (sender.id) {
            R.id.historyButton -> {
                showHistoryActivity()
            }
            R.id.stationButton -> {
                showStationFragment()
            }
            R.id.playButton -> {
                // While the stream is still preparing, a tap cancels the wait and stops the player
                // instead of starting playback again. reset() drops the pending prepare; stop() is
                // not allowed while preparing.
                if (waitingFlag) {
                    waitingCancel()
                    mediaPlayer!!.reset()
                } else if (mediaPlayer!!.isPlaying) {
                    waitingCancel()
                    mediaPlayer!!.stop()
                    updatePlayButton()
                    hideProgress()
                    // review
                    val reviewAlert = ReviewAlert()
                    reviewAlert.rootActivity = this
                    reviewAlert.onClickedNo = { }
                    // When showReviewAlert returns false, the interstitial from the last Play tap
                    // is shown, if it has finished loading.
                    val reviewFlag: Boolean = reviewAlert.showReviewAlert()
                    if (!reviewFlag) {
                        showInterstitial()
                    }
                } else {
                    // AD Interstitial
                    loadInterstitial()
                    playMusic()
                    // Right after prepareAsync the player is not yet playing, so this still shows
                    // Play; the prepared listener updates the button again once audio starts.
                    updatePlayButton()
                }
            }
            R.id.searchButton -> {
                showSearchBrowser()
            }
            R.id.shareButton -> {
                showShareAlert()
            }
            R.id.starButton -> {
                clickedStarButton()
            }
        }
    }

    private fun clickedStarButton() {
        // review
        val reviewAlert = ReviewAlert()
        reviewAlert.rootActivity = this
        reviewAlert.onClickedNo = { }
        reviewAlert.showReviewAlertWithoutCountFlag()
    }

    private fun showSearchBrowser() {
        // Searches for whatever the song title view shows at the moment; the button is hidden when
        // that is the "No information." text.
        val text: CharSequence = findViewById<TextView>(R.id.songTitleTextView).text
        // Example: "Take Five" is encoded as "Take+Five" before it goes into the query string.
        val textEncode = URLEncoder.encode(text.toString(), "UTF-8")
        val uri = Uri.parse("http://google.com/search?q=$textEncode")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // When could not open browser.
        val intentActivities = packageManager.queryIntentActivities(intent, 0)
        if (intentActivities.size > 0) {
            startActivity(intent)
        } else {
            Toast.makeText(this, "Could not open this with your browser.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showHistoryActivity() {
        val intent = Intent(application, HistoryActivity::class.java)
        this.startActivity(intent)
    }

    private fun showStationFragment() {
        if (!isEnableStationFragment) {
            return
        }
        isEnableStationFragment = false
        // The new Handler is tied to the main looper, so the flag is set back to true on the UI
        // thread one second later.
        Handler().postDelayed(
                { this.isEnableStationFragment = true },
                1000
        )
        // Cancel Play Waiting
        this.waitingCancel()
        // Show Station Fragment
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.setCustomAnimations(
                R.anim.slide_in_left,
                R.anim.slide_out_right,
                R.anim.slide_in_right,
                R.anim.slide_out_left
        )
        // The fragment replaces the whole player layout, and addToBackStack lets Back return to
        // the player.
        transaction.replace(R.id.activity_player, StationFragment())
        transaction.addToBackStack(null)
        // commitAllowingStateLoss does not throw if state was already saved, but the transaction
        // can then be lost when state is restored.
        transaction.commitAllowingStateLoss()
    }

    /**
     * StationFragment calls this after a station is picked and, it follows, after userDefault
     * holds the new url and title.
     */
    fun onClickedFromStationFragment() {
        playMusic()
    }

    private fun stopAnimeBackgroundImage() {
        val backgroundImageView = findViewById<ImageView>(R.id.backgroundImageView)
        ViewCompat.animate(backgroundImageView).cancel()
        // The alpha is set back to full because cancelling the animation leaves the image at
        // whatever alpha it had reached.
        backgroundImageView.alpha = 1.0f
    }

    private fun startAnimeBackgroundImage() {
        val backgroundImageView = findViewById<ImageView>(R.id.backgroundImageView)
        // Any running fade is cancelled first, then the image fades to 0.2 alpha over five
        // seconds.
        ViewCompat.animate(backgroundImageView).cancel()
        ViewCompat.animate(backgroundImageView).setDuration(5000).alpha(0.2f).start()
    }

    fun updateStationTitleView(stationTitle: String) {
        val titleTextView: TextView = findViewById(R.id.titleTextView)
        titleTextView.text = stationTitle
    }

    private fun showShareAlert() {
        val sendText = findViewById<TextView>(R.id.songTitleTextView).text
        val appUrl = "https://play.google.com/store/apps/details?id=$packageName"
        val appName = resources.getString(R.string.app_name)
        val text = "$sendText \n$appUrl"
        // Both share texts put the song title before the store link; the second also adds hashtags
        // from the app name and "radio".
        val twitterText = "$sendText \n#$appName \n#radio \n$appUrl"
        // Sharing
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, sendText)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        // Only activities that accept the default category are listed.
        val activityList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        if (activityList.isEmpty()) { // No share target found
            // With no matching activity the plain chooser is shown with the unchanged intent.
            startActivity(Intent.createChooser(intent, "共有"))
        } else {
            val labeledIntentList: ArrayList<LabeledIntent> = ArrayList()
            // Sorting by display name sets the order in which the targets are added to the list.
            activityList.sortWith(ResolveInfo.DisplayNameComparator(packageManager))
            for (resolveInfo in activityList) {
                // Each target gets its own copy of the base intent, so the text changed for one
                // package does not reach the others.
                val newIntent = Intent(intent)
                val pkgName = resolveInfo.activityInfo.packageName
                // Only two package names get their own text: the first gets just the app link, the
                // second the hashtag version; all others keep the title plus link.
                when (pkgName) {
                    "com.facebook.katana" -> { // Facebook
                        newIntent.putExtra(Intent.EXTRA_TEXT, appUrl)
                    }
                    "com.twitter.android" -> { // Twitter
                        newIntent.putExtra(Intent.EXTRA_TEXT, twitterText)
                    }
                }
                newIntent.setClassName(pkgName, resolveInfo.activityInfo.name)
                labeledIntentList.add(LabeledIntent(newIntent, pkgName, resolveInfo.loadLabel(packageManager), resolveInfo.icon))
            }
            // The last labeled intent becomes the chooser's base intent and the rest go in
            // EXTRA_INITIAL_INTENTS, so each target appears once; example: with targets A, B and
            // C, C is the base and A and B are extra.
            val shareIntent = Intent.createChooser(labeledIntentList.removeAt(labeledIntentList.size - 1), "共有")
            shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, labeledIntentList.toTypedArray<LabeledIntent>())
            startActivity(shareIntent)
        }
    }

    fun updateSongTitleView(songTitle: String) {
        val starButton = findViewById<TextView>(R.id.starButton)
        val shareButton = findViewById<TextView>(R.id.shareButton)
        val searchButton = findViewById<TextView>(R.id.searchButton)
        starButton.visibility = View.VISIBLE
        shareButton.visibility = View.VISIBLE
        searchButton.visibility = View.VISIBLE
        val songTitleView: TextView = findViewById(R.id.songTitleTextView)
        var text = ""
        // An empty stream title hides share, search and star, since they all act on the song title
        // text.
        if (songTitle.isEmpty()) {
            // When no information
            starButton.visibility = View.INVISIBLE
            searchButton.visibility = View.INVISIBLE
            shareButton.visibility = View.INVISIBLE
            text = "No information."
        } else {
            text = songTitle
        }
        songTitleView.text = text
    }

    private fun updatePlayButton() {
        val playButton: Button = findViewById(R.id.playButton)
        // The button state comes from the player's isPlaying alone, so callers need to run this
        // after each start or stop to keep the label right.
        if (mediaPlayer!!.isPlaying) {
            startAnimeBackgroundImage()
            val btnColor: Int = ContextCompat.getColor(this, R.color.colorPrimary)
            playButton.setBackgroundColor(btnColor)
            playButton.text = getString(R.string.stop)
        } else {
            stopAnimeBackgroundImage()
            val btnColor: Int = ContextCompat.getColor(this, R.color.dark)
            playButton.setBackgroundColor(btnColor)
            playButton.text = getString(R.string.play)
        }
    }

    // AD
    private fun loadAdBanner() {
        // Runs on every focus change, so each time the window gains or loses focus a new banner
        // request is made.
        val mAdView = findViewById<AdView>(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
        mAdView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                Log.d("mAdView", "onAdLoaded")
            }

            override fun onAdOpened() {
                Log.d("mAdView", "onAdOpened")
            }

            override fun onAdClicked() {
                Log.d("mAdView", "onAdClicked")
            }

            override fun onAdClosed() {
                Log.d("mAdView", "onAdClosed")
            }
        }
    }

    private fun loadInterstitial() {
        val adRequest = AdRequest.Builder().build()
        // The callback keeps the loaded ad in mInterstitialAd, or clears it on failure, so
        // showInterstitial shows only a loaded ad.
        InterstitialAd.load(
                this,
                resources.getString(R.string.interstitial_ad_unit_id),
                adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        mInterstitialAd = null
                    }

                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        mInterstitialAd = interstitialAd
                    }
                }
        )
    }

    private fun showInterstitial() {
        if (mInterstitialAd != null) {
            mInterstitialAd?.show(this)
        }
    }


    // Progress
    private fun showProgress() {
        val progressBar: ProgressBar = findViewById(R.id.progressBar)
        progressBar.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        val progressBar: ProgressBar = findViewById(R.id.progressBar)
        progressBar.visibility = View.GONE
    }

    // Timer
    inner class MyTimerTask : TimerTask() {

        /**
         * Runs on the Timer's own thread, so refreshMeta's stream read does not block the UI; view
         * changes are posted to mHandler.
         */
        override fun run() {
            try {
                if (icyStreamMeta != null) {
                    icyStreamMeta!!.refreshMeta()
                    // Each run assigns this callback again; its body runs on the main thread
                    // through mHandler, since the views may only be touched there.
                    icyStreamMeta!!.didLoaded = {
                        mHandler.post {
                            val bitrate = icyStreamMeta?.bitrate
                            // The bitrate is appended only for display, for example "Jazz FM
                            // [128 bps]"; the saved station title stays unchanged.
                            val stationTitleOrigin = userDefault!!.stationTitle
                            val stationTitle =
                                    if (bitrate != null && bitrate != "") {
                                        "$stationTitleOrigin [$bitrate bps]"
                                    } else {
                                        stationTitleOrigin
                                    }
                            updateStationTitleView(stationTitle)
                            // The title is shown as read, but commas are removed from the copy
                            // used for history and for the change check.
                            updateSongTitleView(icyStreamMeta!!.getStreamTitle())
                            val streamTitle =
                                    icyStreamMeta!!.getStreamTitle().replace(",", "")
                            // History gets a new entry only when the title differs from the last
                            // one saved; example: "Artist, Song" is saved once as "Artist Song",
                            // and later polls with the same title add nothing.
                            if (nowSongTitle != streamTitle) {
                                userDefault!!.saveHistoryData(streamTitle, userDefault!!.stationTitle)
                                nowSongTitle = streamTitle
                            }
                        }
                    }
                    // Load errors are ignored, so the views keep their last values until a later
                    // poll succeeds.
                    icyStreamMeta!!.didLoadedError = { _: String ->

                    }
                }
            } catch (e: IOException) {
                // IOException from refreshMeta is only logged; the timer keeps running and tries
                // again ten seconds later.
                e.printStackTrace()
            }
        }
    }

}
