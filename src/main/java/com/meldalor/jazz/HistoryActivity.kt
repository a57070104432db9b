/*
 * Lists the saved history entries and opens a web search for a tapped song. onCreate copies the
 * entries from UserDefault.getHistoryArray into listArray, and that list backs HistoryAdapter.
 * Because the adapter and clickedList read the same list, the position the ListView passes to the
 * click listener indexes the entry shown in that row. Each row shows the song, the station and a
 * short month/day hour:minute time.
 */
package com.meldalor.jazz

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.net.URLEncoder
import java.text.SimpleDateFormat

class HistoryActivity : AppCompatActivity() {
    private var userDefault: UserDefault? = null
    private var listArray : ArrayList<History>? = null
    private var adapter : HistoryAdapter? = null

    /**
     * Builds a Google search URL from the song title, encoding it as UTF-8 so that spaces and
     * symbols stay part of the query. The intent starts only if queryIntentActivities finds an
     * activity for ACTION_VIEW; otherwise a toast is shown instead.
     */
    private fun clickedList(index: Int) {
        // listArray is assigned in onCreate before the listener is attached, so it is non-null by
        // the time any row can be clicked.
        val song = listArray!![index]
        val url = "http://google.com/search?q=" + URLEncoder.encode(song.songTitle, "UTF-8")
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        val intentActivities = this.packageManager.queryIntentActivities(i, 0)
        if (intentActivities.size > 0) {
            startActivity(i)
        } else {
            Toast.makeText(this, "Could not open this with your browser.", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)

        val context : Context = this
        userDefault = UserDefault(context);

        val lv : ListView = findViewById(R.id.myHistoryListView)
        lv.setOnItemClickListener { _, _, index, _ ->
            clickedList(index)
        }

        // The adapter is built over this same list, so the row positions and listArray indexes
        // match.
        listArray = ArrayList()
        val list = userDefault!!.getHistoryArray()
        for (item in list) {
            listArray!!.add(item)
        }

        adapter = HistoryAdapter(context, 0, listArray!!)
        lv.adapter = adapter
    }

    inner class HistoryAdapter(c: Context, id: Int, historyList: ArrayList<History>) : ArrayAdapter<History?>(c, id, historyList) {
        private val layoutInflater: LayoutInflater = c.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getView(index: Int, cell: View?, parent: ViewGroup): View {
            // Reuses the recycled row when the ListView passes one and inflates only when it is
            // null. attachToRoot is false so the parent's layout params apply while the ListView
            // itself adds the row.
            val cv: View = cell ?: layoutInflater.inflate(R.layout.history_list_item, parent, false)

            val songView = cv.findViewById<TextView>(R.id.song)
            val stationView = cv.findViewById<TextView>(R.id.station)
            val timestampView = cv.findViewById<TextView>(R.id.timestamp)

            // The pattern gives text like "3/7 14:05": month and day unpadded, 24-hour time, in
            // the device's default time zone.
            val sdf = SimpleDateFormat("M/d HH:mm")
            val timestamp = getItem(index)!!.timestamp

            songView.text = getItem(index)!!.songTitle
            stationView.text = getItem(index)!!.stationTitle
            timestampView.text = sdf.format(timestamp)

            return cv
        }
    }
}
