/*
 * Checks the history screen. Songs saved through UserDefault reach HistoryActivity, which is built
 * from the intent that the History button sends. A tapped row searches for its song in a browser,
 * or shows a toast when no browser is installed.
 */
package com.meldalor.jazz

import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    /** Two songs saved as the player saves them, then the History button. */
    private fun openHistory(): ListView {
        val player = launchPlayer().get()
        player.userDefault!!.saveHistoryData("Moanin", "Standards")
        player.userDefault!!.saveHistoryData("Salt Peanuts", "Bebop")
        player.findViewById<View>(R.id.historyButton).performClick()
        val intent = shadowOf(player).nextStartedActivity
        return Robolectric.buildActivity(HistoryActivity::class.java, intent).setup().get().findViewById(R.id.myHistoryListView)
    }

    @Test
    fun listsPlayedSongsNewestFirstAndSearchesATappedOne() {
        val list = openHistory()
        // getView builds each row straight from the adapter, so their text can be read without a
        // layout pass.
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
        assertEquals(listOf("Salt Peanuts" to "Bebop", "Moanin" to "Standards"),
                rows.map { it.findViewById<TextView>(R.id.song).text to it.findViewById<TextView>(R.id.station).text })
        // The timestamp is one or two digits, a slash, one or two digits, then a two-digit hour
        // and minute, as in "3/7 09:05".
        assertTrue(rows[0].findViewById<TextView>(R.id.timestamp).text.matches(Regex("\\d{1,2}/\\d{1,2} \\d\\d:\\d\\d")))

        installBrowser()
        list.performItemClick(rows[0], 0, 0)
        val intent = shadowOf(list.context as HistoryActivity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The row's song becomes the query, with its space encoded as "+".
        assertEquals("http://google.com/search?q=Salt+Peanuts", intent.dataString)
    }

    @Test
    fun tapWithoutBrowserSaysSo() {
        val list = openHistory()
        // A click by position with no view is enough for the item listener. Row 1 is the older
        // song.
        list.performItemClick(null, 1, 0)
        assertEquals("Could not open this with your browser.", ShadowToast.getTextOfLatestToast())
    }
}
