/*
 * Fetches ICY metadata for streamUrl on a background AsyncTask and exposes the current stream
 * title and bitrate. refreshMeta starts DownloadFilesTask. The task asks for metadata and finds
 * the metaint offset either in the HTTP headers or in header text at the start of the stream. It
 * then skips that many bytes, reads one metadata block and parses it into the metadata map.
 * onPostExecute calls didLoaded on success or didLoadedError with a message. getStreamTitle and
 * getTitle read that map; while it is still null, they start a fetch and return an empty string.
 */
package com.meldalor.jazz

import android.os.AsyncTask
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.util.HashMap
import java.util.regex.Pattern

class IcyStreamMeta {
    var streamUrl: URL? = null
    var bitrate : String = ""
    /**
     * Both callbacks are invoked from onPostExecute, on the main thread, after the task ends.
     */
    var didLoaded:(()->Unit)? = null
    var didLoadedError:((message:String)->Unit)? = null
    private var metadata: HashMap<String, String>? = null

    @Throws(IOException::class)
    fun getStreamTitle(): String {
        val metadata = getMetadata()
        if (metadata == null) {
            return ""
        } else if (metadata.containsKey("StreamTitle")) {
            var title = metadata["StreamTitle"] as String
            // Deletes each pair of consecutive spaces, so "A  B" becomes "AB".
            title = title.replace("  ", "")
            return title
        }
        return ""
    }

    @Throws(IOException::class)
    fun getTitle(): String {
        val metadata = getMetadata()
        if (metadata != null && metadata.containsKey("StreamTitle")) {
            var title = metadata["StreamTitle"] as String
            // Keeps the text after the first '-', so "Artist - Song" gives "Song". With no '-',
            // indexOf returns -1 and the whole title is kept.
            title = title.substring(title.indexOf("-")+1)
            return title.trim { it <= ' ' }
        }
        return ""
    }

    @Throws(IOException::class)
    fun getMetadata(): Map<String, String>? {
        // refreshMeta only queues the task, so the first call returns null. The map is filled
        // before didLoaded fires.
        if (metadata == null) {
            refreshMeta()
        }
        return metadata
    }

    @Synchronized
    @Throws(IOException::class)
    fun refreshMeta() {
        DownloadFilesTask().execute(streamUrl)
    }

    private fun parseMetadata(metaString: String): HashMap<String, String> {
        System.out.print(metaString)
        val metaData = HashMap<String, String>()
        // dropLastWhile removes the empty piece that follows a trailing ';'.
        val metaParts = metaString.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        // Matches a letters-only key and a quoted value. For example, "StreamTitle='Artist -
        // Song';StreamUrl='';" yields StreamTitle to "Artist - Song" and StreamUrl to "".
        val p = Pattern.compile("^([a-zA-Z]+)='(.*)'$")

        for (metaPart in metaParts) {
            val m = p.matcher(metaPart)
            if (m.find()) {
                metaData[m.group(1)] = m.group(2)
            }
        }

        return metaData
    }

    // Reads from streamUrl; the passed URLs are not used
    private inner class DownloadFilesTask : AsyncTask<URL, Int, String>() {
        // Do the long-running work in here
        protected override fun doInBackground(vararg urls: URL): String {
            var stream: InputStream? = null // Will hold the sream
            var metaint = 0 // Offset of the metadata block in the stream
            try {
                var headers: Map<String, List<String>>? = null
                val connection = streamUrl!!.openConnection()
                // Icy-MetaData 1 asks the server to interleave a metadata block after every
                // metaint bytes of audio.
                connection.setRequestProperty("Icy-MetaData", "1")
                connection.setRequestProperty("Connection", "close")
                connection.setRequestProperty("Accept", null)
                connection.connectTimeout = 5000
                connection.readTimeout = 1000
                connection.connect()
                stream = connection.getInputStream()

                if (stream != null) {
                    headers = connection.headerFields
                } else {
                    return "stream == null"
                }

                if (headers != null) {
                     // Takes the first icy-br header value; if the header is absent, bitrate is
                     // set to an empty string.
                     bitrate = if (headers.containsKey("icy-br")) headers["icy-br"]!![0] else ""
                    if (!headers.containsKey("icy-metaint")) {
                        // Headers are sent within the stream
                        val builder = StringBuilder()
                        var b = stream.read()
                        while (b != -1) {
                            builder.append(b.toChar())
                            // Stops at the blank line (CRLF CRLF) that ends the header text, or
                            // after 1000 characters if none appears.
                            if (builder.length > 5 && builder.substring(builder.length - 4, builder.length) == "\r\n\r\n") {
                                break
                            }
                            if (builder.length > 1000) {
                                break // just to be sure nothing goes wrong
                            }
                            b = stream.read()
                        }
                        //新建一个正则方法对象
                        val pattern = Pattern.compile("\\r\\n(icy-metaint):\\s*(.*)\\r\\n")
                        //新建一个Match对象 并对文本进行匹配
                        val matcher = pattern.matcher(builder.toString())
                        // The pattern captures the value on an icy-metaint line, which gives the
                        // number of audio bytes before the metadata.
                        if (matcher.find()) {
                            //使用group()得返回所有文本，使用group(int)返回相应组的文本（group(1)就是指前面括号里的文本）
                            metaint = matcher.group(2).toInt()
                        }
                    } else {
                        // Headers are sent via HTTP
                        metaint = headers["icy-metaint"]!![0].toInt()
                    }

                    // Without an offset the metadata block cannot be located, so the task returns
                    // an error message instead.
                    if (metaint == 0) {
                        return "metaDataOffset == 0"
                    }
                    // Read metadata
                    var b = stream.read()
                    var metaDataLength = 4080 // 4080 is the max length
                    var bytesRead = 0
                    // The block's bytes are kept as they come and read as UTF-8 text at the end.
                    val builder = ByteArrayOutputStream()
                    while (b != -1) {
                        bytesRead++
                        if (bytesRead == metaint + 1) metaDataLength = b * 16
                        // Keeps the bytes inside the block and drops the zero bytes that pad it
                        // out to its 16-byte length.
                        if (bytesRead > metaint + 1 && bytesRead <= metaint + 1 + metaDataLength) {
                            if (b != 0) {
                                builder.write(b)
                            }
                        }
                        if (bytesRead > metaint + metaDataLength) {
                            break
                        }


                        b = stream.read()
                    }

                    // The map is written on the background thread before the task returns "",
                    // which is the value onPostExecute treats as success.
                    metadata = parseMetadata(builder.toString("UTF-8"))
                    stream.close()
                } else {
                    return "headers == null"
                }

            } catch (e: Exception) {
                // Any failure, such as a timeout or a non-numeric metaint, is returned as text,
                // which is then passed to didLoadedError.
                return "Connection error: " + e

            } finally {
                stream?.close()
            }

            return ""

        }

        // This is called when doInBackground() is finished
        protected override fun onPostExecute(result: String?) {
            // A null or empty result means success; any other string is an error message.
            if (result == null || result == "") {
                didLoaded?.invoke()
            } else {
                didLoadedError?.invoke(result)
            }
        }
    }
}
