/*
 * The app as MainActivity joins it, with the stand-in radio server where a test needs it.
 */
package com.ixmenia.walk

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.unit.dp
import java.net.URL
import java.time.Duration
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * JUnit builds a new instance for each test, so each test binds its own service before the
     * compose rule launches the activity.
     */
    private val service = bindPlaybackService()
    private var server: Process? = null

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() {
        // Releases the session and its player, then stops the server and waits for it to exit so
        // the next test can start one.
        service.onDestroy()
        server?.destroy()
        server?.waitFor()
    }

    private fun serve() {
        server = ProcessBuilder("python3", "stubs/radio_server.py").inheritIO().start()
        // The server counts as ready once its status endpoint answers.
        waitFor { runCatching { URL("$RADIO_SERVER/status").readText() }.isSuccess }
    }

    /**
     * single() fails the test unless exactly one session exists.
     */
    private fun player() = service.sessions.single().player

    /**
     * A missing media item gives the string null, so comparisons against a stream address fail
     * until one is set.
     */
    private fun uri() = player().currentMediaItem?.localConfiguration?.uri.toString()

    /**
     * Waits for a connected controller, ignoring the media notification controller.
     */
    private fun awaitController() = waitFor {
        service.sessions.any { s -> s.connectedControllers.any { !s.isMediaNotificationController(it) } }
    }

    // Advances the screen's clock too, which paces the status reads.
    private fun shown(text: String): Boolean {
        // Each check advances 100 ms, so one 3 s poll takes about 30 checks.
        compose.mainClock.advanceTimeBy(100)
        return compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun node(text: String) = compose.onNode(hasText(text))

    private fun togglePlay() = compose.onNode(hasText("Putar") or hasText("Jeda")).performClick()

    // The audio sink takes the stream at once here, so playing lasts a moment.
    private fun awaitPlayed() {
        waitFor { !shown("Menghubungkan…") }
        node("Gagal terhubung ke radio").assertDoesNotExist()
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp")
    fun startShowsTheFallbacksOfflineInTheNarrowColumn() {
        for (text in listOf("Offline", "Kajian Islam 24/7", "1 / 34   •   0 pendengar")) node(text).assertExists()
        compose.onAllNodesWithText("0:00").assertCountEquals(2)
        // The 20 dp padding puts the title near the left edge in the narrow column.
        assertTrue(node("Radio Streaming").getBoundsInRoot().left < 30.dp)
    }

    @Test
    @Config(qualifiers = "w900dp-h500dp-land")
    fun wideScreenShowsTrackDetailsBesideTheArtwork() {
        // The text starts past 35% of the root's width, so it cannot sit in a column under the
        // artwork on the left.
        assertTrue(node("Kajian Islam 24/7").getBoundsInRoot().left > compose.onRoot().getBoundsInRoot().right * 0.35f)
    }

    @Test
    fun showsWhatTheServerHasOnAir() {
        serve()
        URL("$RADIO_SERVER/stream").openStream().use {
            // Reading one byte keeps the stream open, and the test expects one listener for as
            // long as it stays open.
            it.read()
            waitFor { shown("1 / 34   •   1 pendengar") }
        }
        for (text in listOf("Online", "Adab Menuntut Ilmu", "Ustadz Abdullah", "25:00")) node(text).assertExists()
        // Some elapsed time from 0:01 to 0:59 has to appear, so the shown time moves on after the
        // first status.
        waitFor { (1..59).any { shown(formatTime(it.toDouble())) } }
    }

    @Test
    fun playlistOpensListingTheTracksAndCloses() {
        serve()
        waitFor { shown("Online") }
        node("Playlist").performClick()
        node("▶ 1. Adab Menuntut Ilmu · Ustadz Abdullah").assertExists()
        node("3. Tanya Jawab · Ustadz Yusuf").assertExists()
        node("Tutup").performClick()
        node("3. Tanya Jawab · Ustadz Yusuf").assertDoesNotExist()
    }

    @Test
    fun playConnectsAndPlaysAndOnlyALongPauseRebuildsTheStream() {
        serve()
        awaitController()
        togglePlay()
        waitFor { uri().startsWith("$RADIO_SERVER/stream") }
        val first = uri()
        awaitPlayed()
        togglePlay()
        // A pause clears playWhenReady, and resuming soon after must keep the same stream URI.
        waitFor { !player().playWhenReady }
        togglePlay()
        waitFor { player().playWhenReady }
        assertEquals(first, uri())
        togglePlay()
        // Thirty seconds of main-looper time pass while paused, after which play must load a new
        // URI.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        togglePlay()
        waitFor { uri() != first }
        awaitPlayed()
    }

    @Test
    fun aStreamThatFailsShowsTheConnectionError() {
        // No server is started here, so the stream cannot be opened.
        awaitController()
        togglePlay()
        // Checked right after the tap, before the failure arrives.
        node("Menghubungkan…").assertExists()
        waitFor { shown("Gagal terhubung ke radio") }
    }

    @Test
    fun stopLoadsANewStreamAndPlays() {
        serve()
        awaitController()
        togglePlay()
        awaitPlayed()
        val first = uri()
        node("Stop").performClick()
        // Stop alone brings a new stream, and awaitPlayed then checks that it plays.
        waitFor { uri() != first }
        awaitPlayed()
    }

    @Test
    fun volumeSliderReachesThePlayer() {
        awaitController()
        compose.onNodeWithContentDescription("Volume").performSemanticsAction(SemanticsActions.SetProgress) { it(0.4f) }
        // The 0.4 set on the slider must reach the player unchanged.
        waitFor { player().volume == 0.4f }
    }
}
