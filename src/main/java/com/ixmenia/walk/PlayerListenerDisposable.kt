/*
 * Ends a player effect: it detaches the listener, then releases the controller, which must not be
 * used afterwards.
 */
package com.ixmenia.walk

import androidx.media3.common.Player
import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.session.MediaController

class PlayerListenerDisposable(
    private val player: MediaController,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        player.release()
    }
}
