package com.meldalor.jazz

import android.content.Context

/**
 * The app's saved settings: the chosen station, the played songs and the playlist cache.
 * History is stored as one entry a line, "timestamp,songTitle,stationTitle", newest first.
 */
class UserDefault(context: Context) {
    private val prefs = context.getSharedPreferences("UserDefault", Context.MODE_PRIVATE)
    // Stream URLs found in .pls playlists, keyed by the playlist's address.
    private val plsCache = context.getSharedPreferences("PlsCache", Context.MODE_PRIVATE)

    /**
     * An empty string until a station is saved.
     */
    var url: String
        get() = prefs.getString("url", "")!!
        set(value) = prefs.edit().putString("url", value).apply()

    var stationTitle: String
        get() = prefs.getString("stationTitle", "")!!
        set(value) = prefs.edit().putString("stationTitle", value).apply()

    fun saveHistoryData(songTitle: String, stationTitle: String) {
        val line = "${System.currentTimeMillis()},$songTitle,$stationTitle"
        val lines = prefs.getString("history", "")!!
        // The new line is put in front, which keeps the newest first. There is no separator before
        // the first entry.
        prefs.edit().putString("history", if (lines.isEmpty()) line else "$line\n$lines").apply()
    }

    fun getHistoryArray(): ArrayList<History> {
        val list = ArrayList<History>()
        for (line in prefs.getString("history", "")!!.lines()) {
            val parts = line.split(",", limit = 3)
            // Skips blank lines, such as the one that "".lines() gives for an empty history.
            if (parts.size < 3) continue
            val history = History()
            history.timestamp = parts[0].toLong()
            history.songTitle = parts[1]
            history.stationTitle = parts[2]
            list.add(history)
        }
        return list
    }

    /**
     * Null when the playlist has not been read since the cache was last cleared.
     */
    fun getPlsCache(plsUrl: String): String? = plsCache.getString(plsUrl, null)

    fun savePlsCache(plsUrl: String, streamUrl: String) {
        plsCache.edit().putString(plsUrl, streamUrl).apply()
    }

    fun clearPlsCache() {
        plsCache.edit().clear().apply()
    }
}
