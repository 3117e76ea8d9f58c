/*
 * The start, outside the test run. It does the host's part, which Robolectric does not play: it
 * binds PlaybackService as Android would, launches MainActivity, lets it run a few seconds and
 * saves a screenshot to target/walkman.png.
 */
package com.ixmenia.walk

import android.content.*
import android.graphics.*
import android.os.Looper
import androidx.media3.session.MediaSessionService
import java.io.FileOutputStream
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*

fun bindPlaybackService(): PlaybackService {
    val app = RuntimeEnvironment.getApplication()
    val name = ComponentName(app, PlaybackService::class.java)
    val service = Robolectric.setupService(PlaybackService::class.java)
    val binder = service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(name))
    shadowOf(app).setComponentNameAndServiceForBindService(name, binder)
    return service
}

// Lets the main looper and the player's threads run until the condition holds.
fun waitFor(condition: () -> Boolean) {
    repeat(1500) {
        if (condition()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @Test
    fun run() {
        bindPlaybackService()
        val view = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        runCatching { waitFor { false } } // runs for as long as a wait may last
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(screen))
        FileOutputStream("target/walkman.png").use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
