/*
 * Checks station choice against the radio's playlists at localhost:8000. pick opens the list from
 * the Station button and taps a row, and playing reads the shared MediaPlayer's source only while
 * it plays. Row 0 is Standards and row 1 is Bebop. Each test ends by tapping Play to stop
 * playback.
 */
package com.meldalor.jazz

import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

// Needs the stand-in radio (stubs/radio/radio.sh start).
@RunWith(RobolectricTestRunner::class)
class StationTest {
    /**
     * Null whenever the station list is not on screen.
     */
    private fun PlayerActivity.stationList() = findViewById<ListView?>(R.id.stationListView)

    /** Opens the list with the Station button and taps a row; true once the list has closed. */
    private fun PlayerActivity.pick(index: Int): Boolean {
        findViewById<View>(R.id.stationButton).performClick()
        idleUntil { stationList() != null }
        stationList()!!.performItemClick(null, index, 0)
        // false means the list was still open after 2 s, as when the playlist could not be read.
        return idleUntil(2000) { stationList() == null }
    }

    private fun PlayerActivity.playing(): DataSource? =
            if (MyApplication.mediaPlayer!!.isPlaying) shadowOf(MyApplication.mediaPlayer!!).dataSource else null

    @Test
    fun chooseAStationAndPlayIt() {
        val activity = launchPlayer().get()
        // With no saved station, Play opens the station list.
        activity.findViewById<View>(R.id.playButton).performClick()
        assertTrue(idleUntil { activity.stationList() != null })
        assertEquals(listOf("Standards", "Bebop"), (0..1).map { activity.stationList()!!.adapter.getItem(it) })
        activity.stationList()!!.performItemClick(null, 1, 0)
        assertTrue(idleUntil { activity.playing() != null })
        assertNull(activity.stationList())
        assertEquals(DataSource.toDataSource("http://localhost:8000/bebop"), activity.playing())
        assertTrue(activity.findViewById<TextView>(R.id.titleTextView).text.startsWith("Bebop"))
        assertEquals("Stop", activity.findViewById<Button>(R.id.playButton).text)

        assertTrue(activity.pick(0))
        assertTrue(idleUntil { activity.playing() == DataSource.toDataSource("http://localhost:8000/standards") })
        activity.findViewById<View>(R.id.playButton).performClick()
    }

    @Test
    fun playlistsAreCachedUntilResumeAndAnUnreachableOneSavesNothing() {
        val controller = launchPlayer()
        val activity = controller.get()
        val bebop = DataSource.toDataSource("http://localhost:8000/bebop")
        val playlist = File("/tmp/jazz-radio/web/bebop.pls")
        val hidden = File("/tmp/jazz-radio/web/bebop.pls.hidden")
        // Picking both stations caches the stream URLs of both playlists.
        assertTrue(activity.pick(1))
        assertTrue(activity.pick(0))
        // Hiding the playlist file makes any fetch of it fail. The finally block puts the file
        // back even if an assertion fails.
        assertTrue(playlist.renameTo(hidden))
        try {
            // The cached stream URL plays without fetching the playlist.
            assertTrue(activity.pick(1))
            assertTrue(idleUntil { activity.playing() == bebop })
            assertTrue(activity.pick(0))

            // The test expects pause and resume to empty the cache, so Bebop's playlist must be
            // fetched again, and now that fetch fails.
            controller.pause().resume()
            assertTrue(!activity.pick(1))
            assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "This station cannot be reached." })
            // A failed pick saves nothing, so the last played station stays.
            assertEquals("http://localhost:8000/standards", activity.userDefault!!.url)
            assertEquals("Standards", activity.userDefault!!.stationTitle)
            assertNotNull(activity.stationList())
        } finally {
            hidden.renameTo(playlist)
        }
        // Back closes the still-open list before Play stops the Standards stream.
        activity.onBackPressed()
        activity.findViewById<View>(R.id.playButton).performClick()
    }
}
