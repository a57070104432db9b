/*
 * Checks the rating prompt from the player. The star button asks at once, while stops of playback
 * ask on every fifth stop through ReviewAlert's count. The other stops show the interstitial
 * instead.
 */
package com.meldalor.jazz

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ReviewTest {
    /**
     * Only a dialog that is still showing counts, since the latest dialog stays known after it
     * closes.
     */
    private fun showingAlert() = (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing }

    @Test
    fun rateButtonAsksAndRateOpensTheStorePage() {
        val activity = launchPlayer().get()
        installBrowser()
        activity.findViewById<View>(R.id.starButton).performClick()
        showingAlert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The store intent can only start because a browser was installed above.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.meldalor.jazz", intent.dataString)
    }

    @Test
    fun everyFifthStopAsksUntilRateIsChosenAndTheOthersShowTheInterstitial() {
        val activity = launchPlayer().get()
        activity.userDefault!!.url = "http://localhost:8000/standards"
        val playButton = activity.findViewById<View>(R.id.playButton)
        val asked = ArrayList<Int>()
        for (stop in 1..10) {
            playButton.performClick()
            idleUntil { MyApplication.mediaPlayer!!.isPlaying }
            playButton.performClick()
            showingAlert()?.let {
                asked.add(stop)
                it.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
        }
        // Rate at stop 5 sets the reviewed flag, so stop 10, though a multiple of five, does not
        // ask. The nine stops that did not ask each logged the interstitial.
        assertEquals(listOf(5), asked)
        assertEquals(9, ShadowLog.getLogsForTag("InterstitialAd").size)
    }
}
