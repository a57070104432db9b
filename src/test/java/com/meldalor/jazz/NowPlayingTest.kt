/*
 * Checks the song display against live streams. Some come from the radio at localhost:8000, whose
 * song setSong changes. Others come from one-off local servers made by serveBlock, each sending a
 * single handmade metadata block. Each test starts playback through play and taps Play again at
 * the end to stop it. Songs are read back from songTitleTextView after idling the main looper, and
 * the history from UserDefault.
 */
package com.meldalor.jazz

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

// Needs the stand-in radio (stubs/radio/radio.sh start).
@RunWith(RobolectricTestRunner::class)
class NowPlayingTest {
    private fun play(url: String): PlayerActivity {
        val activity = launchPlayer().get()
        activity.userDefault!!.url = url
        activity.userDefault!!.stationTitle = "Standards"
        activity.findViewById<View>(R.id.playButton).performClick()
        return activity
    }

    private fun PlayerActivity.songShownAfterReading(): String {
        val songView = findViewById<TextView>(R.id.songTitleTextView)
        // Waits up to idleUntil's default of five seconds. The text may still be empty when this
        // returns.
        idleUntil { songView.text.isNotEmpty() }
        return songView.text.toString()
    }

    /** A stream with icy-metaint 16 whose first metadata block holds exactly the given text. */
    private fun serveBlock(metadata: String): String {
        // Port 0 lets the system pick a free port. The server listens on loopback only, with a
        // backlog of 5.
        val server = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            while (true) server.accept().use { socket ->
                val reader = socket.getInputStream().bufferedReader()
                // Skips the request line and headers, up to the blank line that ends them.
                while (reader.readLine().isNotEmpty()) continue
                val block = metadata.toByteArray()
                // After the headers come 16 bytes of silent audio, as icy-metaint says, then one
                // length byte counting 16-byte units, then the block. The block must be a multiple
                // of 16 bytes long. The plain title is 32 bytes (length 2), the UTF-8 title is 48
                // bytes (length 3), and an empty block sends length 0.
                socket.getOutputStream().write("HTTP/1.0 200 OK\r\nicy-metaint:16\r\n\r\n".toByteArray() +
                        ByteArray(16) + byteArrayOf((block.size / 16).toByte()) + block)
            }
        }
        return "http://localhost:${server.localPort}/"
    }

    @Test
    fun showsTheSongPlayingAndSavesEachNewOneOnce() {
        setSong("standards", "Art Blakey - Moanin")
        val activity = play("http://localhost:8000/standards")
        assertEquals("Art Blakey - Moanin", activity.songShownAfterReading())
        assertEquals("Standards [128 bps]", activity.findViewById<TextView>(R.id.titleTextView).text)
        val history = { activity.userDefault!!.getHistoryArray().map { it.songTitle } }
        assertEquals(listOf("Art Blakey - Moanin"), history())

        // The timer's next polls: the same song again, then a new one.
        activity.MyTimerTask().run()
        // Runs the looper for a second so the same-song poll finishes before the song changes.
        // That poll must add nothing to the history.
        idleUntil(1000) { false }
        setSong("standards", "Bud Powell - Un Poco Loco")
        activity.MyTimerTask().run()
        val songView = activity.findViewById<TextView>(R.id.songTitleTextView)
        assertTrue(idleUntil { songView.text == "Bud Powell - Un Poco Loco" })
        assertEquals(listOf("Bud Powell - Un Poco Loco", "Art Blakey - Moanin"), history())
        activity.findViewById<View>(R.id.playButton).performClick()
    }

    @Test
    fun aBlockFilledToItsLastByteKeepsTheWholeTitle() {
        val activity = play(serveBlock("StreamTitle='Art Blakey - Moan';"))
        assertEquals("Art Blakey - Moan", activity.songShownAfterReading())
        activity.findViewById<View>(R.id.playButton).performClick()
    }

    @Test
    fun aTitleInUtf8KeepsItsLetters() {
        val activity = play(serveBlock("StreamTitle='João Gilberto - Águas de Março';"))
        assertEquals("João Gilberto - Águas de Março", activity.songShownAfterReading())
        activity.findViewById<View>(R.id.playButton).performClick()
    }

    @Test
    fun leavingThePlayerEndsItsPolling() {
        val timers = { Thread.getAllStackTraces().keys.filter { it.name.startsWith("Timer-") } }
        val before = timers()
        val controller = launchPlayer()
        controller.get().userDefault!!.url = "http://localhost:8000/standards"
        controller.get().findViewById<View>(R.id.playButton).performClick()
        // Only timer threads started by Play count, which leaves out the threads of earlier tests.
        val polling = timers() - before
        assertEquals(1, polling.size)
        controller.pause().stop().destroy()
        polling[0].join(2000)
        assertFalse(polling[0].isAlive)
    }

    @Test
    fun aStreamNamingNoSongShowsNoInformationAndHidesItsButtons() {
        val activity = play(serveBlock(""))
        assertEquals("No information.", activity.songShownAfterReading())
        for (id in listOf(R.id.searchButton, R.id.shareButton, R.id.starButton)) {
            assertEquals(View.INVISIBLE, activity.findViewById<View>(id).visibility)
        }
        activity.findViewById<View>(R.id.playButton).performClick()
    }
}
