/*
 * Mutable record of a song title, station title and timestamp, shown as one history row.
 */
package com.meldalor.jazz

class History {
    var timestamp: Long = 0
    var songTitle = ""
    var stationTitle = ""
}
