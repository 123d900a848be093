/*
 * Drives PlayerActivity under Robolectric against the StubSite HTTP server. Each test launches the
 * activity with a playlist URL built from StubSite.base and the current playlistPath. It then
 * polls the activity's ui state through onActivity and settle, which advance the main looper in 50
 * ms steps. Before each test the adapters are awaited and a stored grant for stub-cms is written;
 * after each test restoreAndClose runs. The tests cover header forwarding, tap and drag gestures,
 * saved progress and speed, the error panel with retry, and focus on a television configuration.
 */
package app.giraffe8913.mediasource.player

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.giraffe8913.mediasource.StubSite
import app.giraffe8913.mediasource.awaitAdaptersLoaded
import app.giraffe8913.mediasource.restoreAndClose
import app.giraffe8913.mediasource.eventually
import app.giraffe8913.mediasource.grantStored
import app.giraffe8913.mediasource.data.MediaDatabase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {

    /**
     * An empty rule launches no activity of its own, so its finders search the composition of
     * whatever PlayerActivity launch() has started.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A var so the error tests can point launch() at another playlist before launching. It is read
     * each time the intent is built, and JUnit's fresh instance per test restores it.
     */
    private var playlistPath = "/hls/105/0/2.m3u8"

    @Before fun granted() {
        // Referenced only for its side effect, so the stub server exists before its port is read
        // on the lines below.
        StubSite.server
        awaitAdaptersLoaded()
        // Stores a grant of the stub host and port for stub-cms, so the player's requests to the
        // loopback address are allowed.
        grantStored("stub-cms", StubSite.HOST, StubSite.port, listOf(StubSite.HOST))
    }

    @After fun close() {
        restoreAndClose()
    }

    /**
     * Collects Buttons depth-first: the view itself if it is one, then the buttons of each child
     * when it is a ViewGroup. A plain leaf yields an empty list.
     */
    private fun View.buttons(): List<Button> =
        listOfNotNull(this as? Button) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).buttons() } } ?: emptyList())

    /**
     * Uses video key stub-cms:105, the key the progress test later looks up. The test expects line
     * index 0 with episode index 2 to show as 线路1 · 第2集.
     */
    private fun launch(): ActivityScenario<PlayerActivity> = ActivityScenario.launch(
        PlayerActivity.intent(
            context,
            PlaybackTarget("${StubSite.base}$playlistPath", mapOf("Referer" to "https://site.example/")),
            videoKey = "stub-cms:105",
            adapterId = "stub-cms",
            lineIndex = 0,
            episodeIndex = 2,
            title = "白色灯塔",
        ),
    )

    /**
     * scenario.onActivity runs block on the main thread before returning, so out is set by the
     * time it is read. The unchecked cast lets a T that is itself nullable come back as null.
     */
    private fun <T> onActivity(scenario: ActivityScenario<PlayerActivity>, block: (PlayerActivity) -> T): T {
        var out: T? = null
        scenario.onActivity { out = block(it) }
        @Suppress("UNCHECKED_CAST")
        return out as T
    }

    /** Lets the player's threads and the main looper run until [check] holds. */
    private fun settle(check: () -> Boolean) = eventually(15_000) {
        // Each poll advances the paused main looper by 50 ms so posted player callbacks run, then
        // tests the condition, for up to 15 seconds in all.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        check()
    }

    @Test
    fun phoneOverlayPlaysThroughTheAppDataSource() {
        val scenario = launch()
        settle { onActivity(scenario) { it.ui.isPlaying } }
        // Header names are looked up lowercased. Both the playlist and its first segment must
        // carry the Referer from the PlaybackTarget, so segment requests go through the same
        // header-carrying source.
        assertEquals(listOf("https://site.example/"), StubSite.server.lastHeaders(playlistPath)!!["referer"])
        assertEquals(listOf("https://site.example/"), StubSite.server.lastHeaders("/hls/105/0/2-0.ts")!!["referer"])
        // eight blocks of two seconds, less the dropped one
        settle { onActivity(scenario) { it.ui.durationMs } == 14_000L }

        // Forces the controls overlay on so that the title and line/episode texts are composed.
        onActivity(scenario) { it.ui.controlsVisible = true }
        compose.onNodeWithText("白色灯塔").assertIsDisplayed()
        compose.onNodeWithText("线路1 · 第2集").assertIsDisplayed()

        // A double tap at the centre toggles playback, so the first one must pause and the second
        // must resume.
        compose.onRoot().performTouchInput { doubleClick(center) }
        settle { onActivity(scenario) { !it.ui.isPlaying } }
        compose.onRoot().performTouchInput { doubleClick(center) }
        settle { onActivity(scenario) { it.ui.isPlaying } }

        // a vertical drag on the left half sets this window's brightness
        assertEquals(-1f, onActivity(scenario) { it.window.attributes.screenBrightness })
        // Drags upward at a quarter of the width, from 80% to 30% of the height. Before the drag,
        // -1 means the window follows the system setting; afterwards the value must exceed 0.5.
        compose.onRoot().performTouchInput { swipe(Offset(width * 0.25f, bottom * 0.8f), Offset(width * 0.25f, bottom * 0.3f)) }
        val brightness = onActivity(scenario) { it.window.attributes.screenBrightness }
        assertTrue("brightness $brightness", brightness > 0.5f)

        // pausing saves the position through AppProgress
        scenario.moveToState(androidx.lifecycle.Lifecycle.State.STARTED)
        // Moving the scenario to STARTED pauses the activity. The position is written
        // asynchronously, so the lookup under the video key is retried until it is positive.
        val progress = MediaDatabase.get(context).progress()
        eventually { runBlocking { (progress.find("stub-cms:105")?.positionMs ?: 0) > 0 } }
        scenario.close()
    }

    @Test
    fun speedStepsAndIsKeptForTheNextStart() {
        // One click on the 1x label steps the speed to 1.25. use closes this scenario before the
        // second launch, which must read 1.25 back before any interaction.
        launch().use { scenario ->
            settle { onActivity(scenario) { it.ui.isPlaying } }
            onActivity(scenario) { it.ui.controlsVisible = true }
            compose.onNodeWithText("1x").performClick()
            assertEquals(1.25f, onActivity(scenario) { it.ui.speed })
        }
        launch().use { scenario ->
            assertEquals(1.25f, onActivity(scenario) { it.ui.speed })
            onActivity(scenario) { it.ui.controlsVisible = true }
            compose.onNodeWithText("1.25x").assertIsDisplayed()
        }
    }

    @Test
    fun anErrorShowsItsTitleAndRetryPreparesAgain() {
        // A playlist path that the test expects the player to fail on, set before launch() reads
        // it.
        playlistPath = "/hls/105/0/99.m3u8"
        launch().use { scenario ->
            settle { onActivity(scenario) { it.ui.error != null } }
            val failure = onActivity(scenario) { it.ui.error!! }
            assertTrue(failure.retryable)
            compose.onNodeWithText(failure.title).assertIsDisplayed()
            // no duration is known, and a gesture seek still moves forward
            onActivity(scenario) { it.seekBy(10_000) }
            assertEquals(10_000L, onActivity(scenario) { it.ui.positionMs })
            // an error text's link keeps its port and loses its password, path and query
            assertEquals("at http://h.example:8080/a/…", Redaction.text("at http://u:p@h.example:8080/a/b?t=1"))
            // Keeps the recorded header map of the first request. A retry makes a new request that
            // replaces it, so the identity check turns true.
            val firstTry = StubSite.server.lastHeaders(playlistPath)
            compose.onNodeWithText("重试").performClick()
            settle { StubSite.server.lastHeaders(playlistPath) !== firstTry }
        }
    }

    @Test
    @Config(qualifiers = "television")
    fun tvErrorPanelFocusesItsRetryButton() {
        playlistPath = "/hls/105/0/99.m3u8"
        // a TV has no touch mode: focus goes where D-pad keys land
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        launch().use { scenario ->
            val retry = onActivity(scenario) { a -> a.window.decorView.buttons().single { it.text == "重试" } }
            settle { onActivity(scenario) { retry.isShown && retry.isFocused } }
        }
    }
}
