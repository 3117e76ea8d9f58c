/*
 * The player screen around PlayerSurfaceContent, and the pieces that it uses. The playlist panel,
 * while open, is laid over the rest by the caller's Box.
 */
package com.ixmenia.walk

import android.content.res.Configuration
import android.graphics.BitmapFactory
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.*
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.*
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.*
import java.net.URL
import kotlinx.coroutines.*

// The dark end of the background gradient, the accent and secondary text.
internal val Ink = Color(0xFF0B0B0D)
internal val Orange = Color(0xFFFF8A1F)
internal val Muted = Color(0xFFB5ADA6)

// Minutes and two-digit seconds: 75.0 gives 1:15.
internal fun formatTime(seconds: Double): String {
    // toInt drops the fraction, so 125.7 becomes 125 and shows as 2:05. Minutes never roll into
    // hours, so 3725.0 gives 62:05.
    val whole = seconds.toInt()
    return "${whole / 60}:${(whole % 60).toString().padStart(2, '0')}"
}

// The thumbnail, read from its URL off the main thread; ic_kaaba while there is none or it fails.
@Composable
internal fun Artwork(thumbnail: String?, modifier: Modifier) {
    // Keyed on the thumbnail, so a new thumbnail restarts the read. The state starts at null, so
    // the fallback shows until the first read ends, and a previous image stays until the new read
    // ends.
    val image by produceState<ImageBitmap?>(null, thumbnail) {
        value = withContext(Dispatchers.IO) {
            // A null thumbnail fails in the URL constructor. An unreachable address or undecodable
            // data also ends in null through runCatching.
            runCatching { URL(thumbnail).openStream().use { BitmapFactory.decodeStream(it).asImageBitmap() } }.getOrNull()
        }
    }
    val painter = image?.let { BitmapPainter(it) } ?: painterResource(R.drawable.ic_kaaba)
    Image(painter, null, modifier, contentScale = ContentScale.Crop)
}

// The wide layout's column: what the narrow column shows, with its fallbacks, aligned to the start.
@Composable
internal fun TrackDetails(now: NowPlaying?, playlist: List<Track>, modifier: Modifier, dense: Boolean) {
    // dense scales the title, artist, counter and its padding to three quarters, while the time
    // labels below keep 12 sp.
    val scale = if (dense) 0.75f else 1f
    Column(modifier, horizontalAlignment = Alignment.Start) {
        Text(now?.track?.title ?: "Radio Streaming", color = Color.White, fontSize = 28.sp * scale, fontWeight = FontWeight.Bold)
        Text(now?.track?.artist ?: "Kajian Islam 24/7", color = Muted, fontSize = 16.sp * scale)
        // The total is at least 34, so a three-track playlist at index 0 reads 1 / 34. Without any
        // status it also reads 1 / 34, with 0 listeners.
        Text(
            "${(now?.index ?: 0) + 1} / ${playlist.size.coerceAtLeast(34)}   •   ${now?.listeners ?: 0} pendengar",
            Modifier.padding(vertical = 10.dp * scale),
            Orange,
            12.sp * scale,
        )
        // Display only: it is disabled and has an empty change handler, and it moves only as the
        // polled elapsed time changes.
        Slider(now?.progress ?: 0f, { }, enabled = false, colors = SliderDefaults.colors(thumbColor = Orange, activeTrackColor = Orange))
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
            Text(formatTime(now?.elapsed ?: 0.0), color = Color.Gray, fontSize = 12.sp)
            Text(formatTime(now?.track?.duration ?: 0.0), color = Color.Gray, fontSize = 12.sp)
        }
    }
}

/**
 * Every value comes in as a parameter and every tap goes out through a callback, so the caller
 * decides what play, stop and the panel do.
 */
@Composable
internal fun PlayerSurface(
    nowPlaying: NowPlaying,
    playlist: List<Track>,
    playlistOpen: Boolean,
    serverOnline: Boolean,
    connectionError: Boolean,
    isPlaying: Boolean,
    isConnecting: Boolean,
    volume: Float,
    onTogglePlaylist: () -> Unit,
    onTogglePlay: () -> Unit,
    onStop: () -> Unit,
    onVolumeChange: (Float) -> Unit,
    onClosePlaylist: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize().padding(20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(R.drawable.ic_walkman), null, Modifier.size(28.dp))
            Text(stringResource(R.string.app_name), Modifier.weight(1f).padding(start = 10.dp), Color.White)
            Text(if (serverOnline) "Online" else "Offline", color = if (serverOnline) Orange else Muted, fontSize = 12.sp)
        }
        // Takes the height that the header, status line, buttons and volume slider leave, and
        // clips whatever does not fit.
        BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth().clipToBounds()) {
            // The layout choice follows the device orientation, not the measured width.
            PlayerSurfaceContent(LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE, nowPlaying, playlist)
        }
        when {
            connectionError -> Text("Gagal terhubung ke radio", color = Orange, fontSize = 12.sp)
            isConnecting -> Text("Menghubungkan…", color = Muted, fontSize = 12.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // While connecting, a tap pauses, so the label already says so.
            Button(onTogglePlay, colors = ButtonDefaults.buttonColors(containerColor = Orange, contentColor = Ink)) {
                Text(if (isPlaying || isConnecting) "Jeda" else "Putar")
            }
            Button(onStop) { Text("Stop") }
            Button(onTogglePlaylist) { Text("Playlist") }
        }
        // The content description labels the slider for accessibility, and the tests find the
        // slider by it.
        Slider(volume, onVolumeChange, Modifier.semantics { contentDescription = "Volume" })
    }
    // Emitted after the column, so it draws on top, and its Ink background hides the player
    // beneath it.
    if (playlistOpen) {
        Column(
            modifier = Modifier.fillMaxSize().background(Ink).padding(20.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Button(onClosePlaylist) { Text("Tutup") }
            playlist.forEachIndexed { index, track ->
                val current = index == nowPlaying.index
                // With index 0 playing, the first row reads ▶ 1. followed by the title and artist,
                // in orange. Other rows are white with no marker.
                Text("${if (current) "▶ " else ""}${index + 1}. ${track.title} · ${track.artist}", color = if (current) Orange else Color.White)
            }
        }
    }
}
