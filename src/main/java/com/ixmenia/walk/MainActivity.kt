/*
 * The launcher activity: owns the screen's state, connects a MediaController to PlaybackService,
 * reads the radio server's status every few seconds and emits WalkmanAppContent.
 */
package com.ixmenia.walk

import android.content.ComponentName
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.*
import androidx.media3.common.*
import androidx.media3.session.*
import com.google.common.util.concurrent.MoreExecutors
import kotlinx.coroutines.*

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Plain remember keeps these values across recompositions only. If the activity is
            // recreated, they start again at these defaults, with no controller.
            val nowPlaying = remember { mutableStateOf(NowPlaying()) }
            val playlist = remember { mutableStateOf(emptyList<Track>()) }
            val playlistOpen = remember { mutableStateOf(false) }
            val serverOnline = remember { mutableStateOf(false) }
            val connectionError = remember { mutableStateOf(false) }
            val isPlaying = remember { mutableStateOf(false) }
            val isConnecting = remember { mutableStateOf(false) }
            val volume = remember { mutableFloatStateOf(1f) }
            val controller = remember { mutableStateOf<MediaController?>(null) }
            val wantsPlayback = remember { mutableStateOf(false) }
            val pausedAt = remember { mutableStateOf<Long?>(null) }
            // Builds the controller once. The session token names PlaybackService, so connecting
            // binds to it and gets the session that onGetSession returns.
            LaunchedEffect(Unit) {
                val token = SessionToken(this@MainActivity, ComponentName(this@MainActivity, PlaybackService::class.java))
                val future = MediaController.Builder(this@MainActivity, token).buildAsync()
                // The listener runs on the completing thread when the future is done. Storing the
                // controller recomposes and reruns the effect below.
                future.addListener({ controller.value = future.get() }, MoreExecutors.directExecutor())
            }
            // Keyed on the controller, so it first runs with null and runs again once the
            // controller arrives, disposing the previous result before each rerun.
            DisposableEffect(controller.value) {
                val player = controller.value ?: return@DisposableEffect EmptyDisposableEffectResult()
                val listener = object : Player.Listener {
                    override fun onIsPlayingChanged(playing: Boolean) {
                        isPlaying.value = playing
                        // Only an actual start of playback clears the connecting flag. A pause
                        // leaves it as it is.
                        if (playing) isConnecting.value = false
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        // An error also ends connecting, so the screen shows the failure line
                        // instead of the connecting line.
                        connectionError.value = true
                        isConnecting.value = false
                    }
                }
                player.addListener(listener)
                PlayerListenerDisposable(player, listener)
            }
            LaunchedEffect(Unit) {
                while (true) {
                    // The blocking read runs on the IO dispatcher, and runCatching turns any
                    // failure into null.
                    val status = withContext(Dispatchers.IO) { runCatching { readStatus() }.getOrNull() }
                    // A failed read marks the server offline but keeps the last playlist and track
                    // on screen.
                    serverOnline.value = status != null
                    status?.let { (tracks, now) ->
                        playlist.value = tracks
                        nowPlaying.value = now
                    }
                    // Polls every 3 s. The loop stops only when the composition leaves and cancels
                    // the effect.
                    delay(3000)
                }
            }
            WalkmanAppContent(
                nowPlaying, playlist, playlistOpen, serverOnline, connectionError, isPlaying,
                isConnecting, volume, controller, wantsPlayback, pausedAt,
            )()
        }
    }
}
