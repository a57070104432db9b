/*
 * Drives PlayerActivity's Play button, error handling, search, share and ads on Robolectric's
 * MediaPlayer. playerWithStation saves a station first, so Play starts it instead of opening the
 * station list. MyApplication.mediaPlayer is the shared player the tests inspect. Play toggles:
 * the progress bar shows while preparing. While playing, the button reads Stop in colorPrimary;
 * after a stop it reads Play in dark.
 */
package com.meldalor.jazz

import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.view.View
import android.widget.Button
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private fun playerWithStation(preparationDelay: Int = 0): PlayerActivity {
        val activity = launchPlayer(preparationDelay).get()
        activity.userDefault!!.url = "http://localhost:8000/standards"
        activity.userDefault!!.stationTitle = "Standards"
        return activity
    }

    private fun PlayerActivity.tap(id: Int) = findViewById<View>(id).performClick()

    private fun PlayerActivity.playButtonState(): Pair<CharSequence, Int> {
        val button = findViewById<Button>(R.id.playButton)
        // The button's background must be a plain ColorDrawable, or the cast fails.
        return button.text to (button.background as ColorDrawable).color
    }

    @Test
    fun appStartsOnThePlayer() {
        val activity = launchPlayer().get()
        assertEquals("Play", activity.findViewById<Button>(R.id.playButton).text)
    }

    @Test
    fun playAndStop() {
        val activity = playerWithStation()
        val player = MyApplication.mediaPlayer!!
        activity.tap(R.id.playButton)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressBar).visibility)
        assertTrue(idleUntil { player.isPlaying })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
        assertEquals("Stop" to ContextCompat.getColor(activity, R.color.colorPrimary), activity.playButtonState())
        // The shadow records the source set on the player, which proves that the saved URL is the
        // one played.
        assertEquals(DataSource.toDataSource("http://localhost:8000/standards"), shadowOf(player).dataSource)

        activity.tap(R.id.playButton)
        assertFalse(player.isPlaying)
        assertEquals("Play" to ContextCompat.getColor(activity, R.color.dark), activity.playButtonState())
    }

    @Test
    fun playTappedWhilePreparingCancelsTheWait() {
        val activity = playerWithStation(preparationDelay = 1000)
        val player = MyApplication.mediaPlayer!!
        activity.tap(R.id.playButton)
        // The second tap comes before the 1000 ms preparation ends.
        activity.tap(R.id.playButton)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
        // Two seconds runs past the end of preparation, so a wait that was not cancelled would be
        // playing by now.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertFalse(player.isPlaying)
        assertEquals("Play", activity.playButtonState().first)
    }

    @Test
    fun mediaErrors() {
        val activity = playerWithStation(preparationDelay = 1000)
        val player = MyApplication.mediaPlayer!!
        val progress = activity.findViewById<View>(R.id.progressBar)
        activity.tap(R.id.playButton)
        // An error while preparing ends the wait, and the next Play starts the station again.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0)
        assertEquals("This station server is died.", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, progress.visibility)
        activity.tap(R.id.playButton)
        assertEquals(View.VISIBLE, progress.visibility)
        assertTrue(idleUntil { player.isPlaying })
        // Errors during playback each show a message. 701 has no text of its own here and shows as
        // its bare number.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK, 0)
        assertEquals("Not Valid for Progressive Playback", ShadowToast.getTextOfLatestToast())
        shadowOf(player).invokeErrorListener(701, 0)
        assertEquals("701", ShadowToast.getTextOfLatestToast())
        // An unknown error starts the station again: it prepares anew, three times in a row at most.
        repeat(3) {
            shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
            assertEquals(View.VISIBLE, progress.visibility)
        }
        // A fourth unknown error in a row gives up, with a toast and no progress bar.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        assertEquals("This station cannot be reached.", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, progress.visibility)
    }

    @Test
    fun searchForTheSongShown() {
        val activity = launchPlayer().get()
        // Setting the song directly means the search and share tests need no stream.
        activity.updateSongTitleView("Art Blakey - Moanin & more")
        activity.tap(R.id.searchButton)
        // No browser is installed yet, so the search cannot open and shows a toast instead.
        assertEquals("Could not open this with your browser.", ShadowToast.getTextOfLatestToast())
        installBrowser()
        activity.tap(R.id.searchButton)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The query is form-encoded: spaces become "+" and "&" becomes "%26".
        assertEquals("http://google.com/search?q=Art+Blakey+-+Moanin+%26+more", intent.dataString)
    }

    @Test
    fun shareTheSongShown() {
        val activity = launchPlayer().get()
        activity.updateSongTitleView("Moanin")
        val store = "https://play.google.com/store/apps/details?id=com.meldalor.jazz"
        activity.tap(R.id.shareButton)
        val plain = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, plain.action)
        assertEquals("Moanin \n$store", plain.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        // With no share target installed, the chooser carries only the general text and no
        // per-package intents.
        assertNull(plain.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))

        for (target in listOf("com.facebook.katana", "com.twitter.android", "org.example.mail")) {
            installApp(target, IntentFilter(Intent.ACTION_SEND, "text/plain"))
        }
        activity.tap(R.id.shareButton)
        val chooser = shadowOf(activity).nextStartedActivity
        // Per-package intents sit in EXTRA_INITIAL_INTENTS, with one more in EXTRA_INTENT.
        // Together they name all three installed packages.
        val targets = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { it as Intent } +
                chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val texts = targets.associate { it.component!!.packageName to it.getStringExtra(Intent.EXTRA_TEXT) }
        // Each package gets its own text. The first gets only the store link, the second the song
        // with two hashtags and the link, and the last the same text as the plain share.
        assertEquals(mapOf(
                "com.facebook.katana" to store,
                "com.twitter.android" to "Moanin \n#Jazz Radio \n#radio \n$store",
                "org.example.mail" to "Moanin \n$store"), texts)
    }

    @Test
    fun adsLoadAndShowAfterAStop() {
        val activity = playerWithStation()
        // Waits until the banner logs onAdLoaded before starting playback.
        assertTrue(idleUntil { ShadowLog.getLogsForTag("mAdView").any { it.msg == "onAdLoaded" } })
        activity.tap(R.id.playButton)
        idleUntil { MyApplication.mediaPlayer!!.isPlaying }
        activity.tap(R.id.playButton)
        // Exactly one interstitial shows, at the stop.
        assertEquals(listOf("shown"), ShadowLog.getLogsForTag("InterstitialAd").map { it.msg })
    }
}
