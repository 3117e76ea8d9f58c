/*
 * Draws the full-screen player over a radial gradient and turns the user's taps into state writes
 * and MediaController calls. All state lives in MutableState holders owned by the caller. Reading
 * them during composition makes the screen recompose when they change, and the callbacks write
 * them back. Play and pause follow the wantsPlayback flag. pausedAt records when a pause began, so
 * a resume after 30 seconds or more rebuilds the stream. Stop always rebuilds the stream and
 * starts it again. Every player callback does nothing while the controller is still null.
 */
package com.ixmenia.walk

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaController

internal class WalkmanAppContent(
    private val nowPlaying: MutableState<NowPlaying>,
    private val playlist: MutableState<List<Track>>,
    private val playlistOpen: MutableState<Boolean>,
    private val serverOnline: MutableState<Boolean>,
    private val connectionError: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
    private val isConnecting: MutableState<Boolean>,
    private val volume: MutableFloatState,
    private val controller: MutableState<MediaController?>,
    private val wantsPlayback: MutableState<Boolean>,
    private val pausedAt: MutableState<Long?>,
) {
    /**
     * Calling the instance like a function emits the UI, so a fresh instance can be built on each
     * recomposition around the same state holders.
     */
    @Composable
    operator fun invoke() {
        Box(
            modifier =
                Modifier.fillMaxSize().background(
                    Brush.radialGradient(
                        listOf(
                            Color(0xFF26130F),
                            Ink,
                        ),
                    ),
                ),
        ) {
            // The values passed here are plain snapshots of the state holders, so PlayerSurface
            // never writes state; every change goes through the callbacks below.
            PlayerSurface(
                nowPlaying = nowPlaying.value,
                playlist = playlist.value,
                playlistOpen = playlistOpen.value,
                serverOnline = serverOnline.value,
                connectionError = connectionError.value,
                isPlaying = isPlaying.value,
                isConnecting = isConnecting.value,
                volume = volume.floatValue,
                onTogglePlaylist = {
                    playlistOpen.value = !playlistOpen.value
                },
                onTogglePlay = {
                    // The toggle works off the intent flag (wantsPlayback),
                    // not the player's transport state.
                    val player = controller.value
                    if (player != null) {
                        // Because the branch reads wantsPlayback, a tap while the player is still
                        // buffering counts as a pause.
                        if (wantsPlayback.value) {
                            // Pause: clear the intent and connecting flags
                            // and remember when the pause started.
                            wantsPlayback.value = false
                            isConnecting.value = false
                            // elapsedRealtime is monotonic and keeps counting during deep sleep,
                            // so wall-clock changes cannot shorten or lengthen the measured pause.
                            pausedAt.value = SystemClock.elapsedRealtime()
                            player.pause()
                        } else {
                            // Play. After a pause of 30 seconds or more,
                            // rebuild the stream from a fresh URI.
                            wantsPlayback.value = true
                            val pausedSince = pausedAt.value
                            val pausedFor =
                                if (pausedSince != null) {
                                    // Example: paused at 100000 ms and resumed at 135000 ms gives
                                    // 35000, so the stream is rebuilt; resumed at 120000 ms gives
                                    // 20000, so the current item is reused.
                                    SystemClock.elapsedRealtime() - pausedSince
                                } else {
                                    // With no pause on record, such as the first play, the
                                    // duration is 0 and nothing is rebuilt.
                                    0L
                                }
                            if (pausedFor >= 30000L) {
                                player.stop()
                                player.clearMediaItems()
                                player.setMediaItem(MediaItem.fromUri(freshStreamUri()))
                                player.prepare()
                            }
                            // Cleared so the next resume only measures a pause that happens after
                            // this point.
                            pausedAt.value = null
                            // Covers a controller that has no item yet; after the rebuild above
                            // the count is 1, so this is skipped.
                            if (player.mediaItemCount == 0) {
                                player.setMediaItem(MediaItem.fromUri(freshStreamUri()))
                                player.prepare()
                            }
                            // These flags reset on every resume, whether the stream was rebuilt or
                            // reused.
                            connectionError.value = false
                            isConnecting.value = true
                            player.play()
                        }
                    }
                },
                onStop = {
                    val player = controller.value
                    if (player != null) {
                        // Unlike pause, this always discards the current item and starts a new
                        // stream. It also sets the intent flag, so the next toggle pauses.
                        wantsPlayback.value = true
                        pausedAt.value = null
                        isConnecting.value = true
                        // The order stop, clear, set, prepare, play leaves exactly one fresh item
                        // loaded before playback starts.
                        player.stop()
                        player.clearMediaItems()
                        player.setMediaItem(MediaItem.fromUri(freshStreamUri()))
                        player.prepare()
                        player.play()
                    }
                },
                onVolumeChange = { value ->
                    volume.floatValue = value
                    controller.value?.setVolume(value)
                },
                onClosePlaylist = { playlistOpen.value = false },
            )
        }
    }
}
