/*
 * Shows the station titles in a list and, on a tap, finds the station's stream address and plays
 * it. A plain address, or a playlist whose result is cached, plays at once. Otherwise a worker
 * thread reads the playlist, and mHandler posts the outcome back to the main thread. There the
 * stream is cached and played, or a toast reports the failure. play saves the choice through
 * UserDefault before it closes the list and notifies PlayerActivity.
 */
package com.meldalor.jazz

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import androidx.fragment.app.Fragment
import java.net.URL

/**
 * The station list. A tap finds the station's stream URL in its .pls playlist, saves the station
 * and has PlayerActivity play it.
 */
class StationFragment : Fragment() {
    private val mHandler = Handler(Looper.getMainLooper())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val lv = inflater.inflate(R.layout.fragment_station, container, false) as ListView
        val titles = resources.getStringArray(R.array.station_titles)
        // Titles and URLs are paired by index, so both arrays must keep the same order and length.
        val urls = resources.getStringArray(R.array.station_urls)
        lv.adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1, titles)
        lv.setOnItemClickListener { _, _, index, _ ->
            clickedStation(titles[index], urls[index])
        }
        return lv
    }

    private fun clickedStation(stationTitle: String, url: String) {
        val playerActivity = activity as PlayerActivity
        val userDefault = UserDefault(playerActivity)
        // A URL that is no playlist is the stream itself; a playlist is read once until
        // clearPlsCache empties the cache.
        val known = if (url.endsWith(".pls")) userDefault.getPlsCache(url) else url
        if (known != null) {
            play(playerActivity, userDefault, stationTitle, known)
            return
        }
        Thread {
            val streamUrl = try {
                URL(url).readText().lines().firstOrNull { it.startsWith("File1=") }?.substringAfter("=")
            } catch (e: Exception) {
                null
            }
            mHandler.post {
                if (streamUrl == null) {
                    Toast.makeText(playerActivity, "This station cannot be reached.", Toast.LENGTH_SHORT).show()
                } else {
                    // Only a found stream is cached, so an unreachable playlist is fetched again
                    // on the next tap.
                    userDefault.savePlsCache(url, streamUrl)
                    play(playerActivity, userDefault, stationTitle, streamUrl)
                }
            }
        }.start()
    }

    private fun play(playerActivity: PlayerActivity, userDefault: UserDefault, stationTitle: String, streamUrl: String) {
        userDefault.url = streamUrl
        userDefault.stationTitle = stationTitle
        // The URL and title are saved first, so they are in place when the activity is notified
        // after the list is popped.
        playerActivity.supportFragmentManager.popBackStack()
        playerActivity.onClickedFromStationFragment()
    }
}
