package com.meldalor.jazz

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @Test
    fun appStartsOnThePlayer() {
        val activity = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        assertEquals("Play", activity.findViewById<Button>(R.id.playButton).text)
    }
}
