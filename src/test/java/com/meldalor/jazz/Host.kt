package com.meldalor.jazz

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import java.util.Base64

// The host's part, shared by the tests and StartApp: Robolectric's MediaPlayer stands in for the
// device's decoder and takes any source as an endless stream, prepared after preparationDelay ms;
// the window gains focus once the activity shows, as on a device.
fun launchPlayer(preparationDelay: Int = 0): ActivityController<PlayerActivity> {
    // A duration of Int.MAX_VALUE makes the stream never end during a test.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(Int.MAX_VALUE, preparationDelay) }
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    // Setup alone does not give the window focus, so focus is given as a device would.
    return Robolectric.buildActivity(PlayerActivity::class.java, launch).setup().windowFocusChanged(true)
}

/** Runs the main looper and its clock, as the device would, until done() or millis have passed. */
fun idleUntil(millis: Long = 5000, done: () -> Boolean): Boolean {
    // The wait is bounded by wall time, because work on other threads, such as network reads, runs
    // in real time.
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        // Moves the paused main looper on by 20 ms, running what is due. The sleep lets background
        // threads progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}

/** Sets a song on a station of the stand-in radio, through icecast's admin request. */
fun setSong(mount: String, song: String) {
    // The mount gets a leading slash. The song is URL-encoded, so spaces become +.
    val url = URL("http://localhost:8000/admin/metadata?mount=/$mount&mode=updinfo&song=" + URLEncoder.encode(song, "UTF-8"))
    val connection = url.openConnection()
    // Icecast admin requests need HTTP Basic authentication.
    connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:jazz".toByteArray()))
    // Reading the response sends the request and waits for it to finish.
    connection.getInputStream().use { it.readBytes() }
}

/** Installs an app whose activity takes the intents that the filter matches. */
fun installApp(packageName: String, filter: IntentFilter) {
    val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    val component = ComponentName(packageName, "$packageName.Main")
    pm.addActivityIfNotPresent(component)
    // startActivity with an implicit intent only matches filters that carry CATEGORY_DEFAULT.
    filter.addCategory(Intent.CATEGORY_DEFAULT)
    pm.addIntentFilterForActivity(component, filter)
}

fun installBrowser() = installApp("org.example.browser", IntentFilter(Intent.ACTION_VIEW).apply {
    // Both schemes are needed: the search uses http and the store page uses https.
    addDataScheme("http")
    addDataScheme("https")
})
