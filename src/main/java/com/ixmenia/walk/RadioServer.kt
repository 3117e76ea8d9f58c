/*
 * The radio server: its address (this machine, where the stand-in in stubs/ listens), a fresh
 * stream URI, and its status read into the playlist and what is on air.
 */
package com.ixmenia.walk

import java.net.URL
import java.util.UUID
import org.json.JSONObject

internal const val RADIO_SERVER = "http://localhost:8765"

data class Track(val title: String, val artist: String, val thumbnail: String?, val duration: Double)

data class NowPlaying(val track: Track? = null, val index: Int = 0, val listeners: Int = 0, val elapsed: Double = 0.0) {
    // The share of the track's duration that has elapsed; 0 while there is no duration.
    val progress: Float
        get() = track?.duration?.takeIf { it > 0.0 }?.let { (elapsed / it).toFloat() } ?: 0f
}

internal fun freshStreamUri(): String = "$RADIO_SERVER/stream?session=${UUID.randomUUID()}"

// Blocks; throws when the server cannot be reached or read.
internal fun readStatus(): Pair<List<Track>, NowPlaying> {
    val status = JSONObject(URL("$RADIO_SERVER/status").readText())
    val entries = status.getJSONArray("playlist")
    val playlist = List(entries.length()) { i ->
        val entry = entries.getJSONObject(i)
        val thumbnail = if (entry.isNull("thumbnail")) null else entry.getString("thumbnail")
        Track(entry.getString("title"), entry.getString("artist"), thumbnail, entry.getDouble("duration"))
    }
    val index = status.getInt("index")
    return playlist to NowPlaying(playlist.getOrNull(index), index, status.getInt("listeners"), status.getDouble("elapsed"))
}
