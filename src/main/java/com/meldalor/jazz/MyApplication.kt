package com.meldalor.jazz

import android.app.Application
import android.media.MediaPlayer

/**
 * Holds the app's one MediaPlayer, so that every screen plays and stops the same instance.
 */
class MyApplication : Application() {
    /**
     * Application.onCreate runs before any activity is created, so every screen finds the player
     * set.
     */
    companion object {
        var mediaPlayer: MediaPlayer? = null
    }

    override fun onCreate() {
        super.onCreate()
        mediaPlayer = MediaPlayer()
    }
}
