package app.giraffe8913.mediasource

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import app.giraffe8913.mediasource.ui.phone.PhoneActivity
import app.giraffe8913.mediasource.ui.tv.TvActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app under Robolectric, its host here: the real MediaSourceApp and PhoneActivity (or
 * TvActivity with -Dlaunch=tv), lets it settle, saves the screen as target/screen-<phone|tv>.png
 * and prints the texts on it. Not one of the tests: run it by name (see README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {

    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun launch() {
        val tv = System.getProperty("launch") == "tv"
        val scenario = if (tv) ActivityScenario.launch(TvActivity::class.java) else ActivityScenario.launch(PhoneActivity::class.java)
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        compose.waitForIdle()
        val name = if (tv) "tv" else "phone"
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/screen-$name.png").absoluteFile
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen saved to $file")
        }
        compose.onAllNodesWithText("", substring = true).fetchSemanticsNodes().forEach { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.let { texts -> println("text: " + texts.joinToString(" | ")) }
        }
        scenario.close()
    }
}
