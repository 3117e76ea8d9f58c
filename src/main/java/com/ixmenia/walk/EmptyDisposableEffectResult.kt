/*
 * A DisposableEffect result whose disposal has nothing to release.
 */
package com.ixmenia.walk

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposableEffectResult : DisposableEffectResult {
    override fun dispose() = Unit
}
