/*
 * Runs TvActivity under Robolectric with the television qualifier against the StubSite server,
 * closing the activity before restoreAndClose after each test. Its one test checks that the window
 * background is light and that the tab column switches between search and home. It also checks
 * that the grid loads once the stub-cms grant is stored, and that back closes an opened detail and
 * returns to the grid.
 */
package app.giraffe8913.mediasource.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import app.giraffe8913.mediasource.StubSite
import app.giraffe8913.mediasource.awaitAdaptersLoaded
import app.giraffe8913.mediasource.restoreAndClose
import app.giraffe8913.mediasource.grantStored
import app.giraffe8913.mediasource.ui.tv.TvActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvActivityTest {

    init {
        // Starts the stub server in the constructor, before the rule launches the activity.
        StubSite.server
    }

    @get:Rule val compose = createAndroidComposeRule<TvActivity>()

    @After fun close() {
        compose.activityRule.scenario.close()
        restoreAndClose()
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun tap(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()

    @Test
    fun tabColumnSwitchesTabsAndBackClosesTheDetail() {
        awaitAdaptersLoaded()
        compose.waitUntil(15_000) { shown("方向键移动") }
        // the content pane leaves its background to the window: light, under the dark ink
        val window = compose.activity.window.decorView.background as ColorDrawable
        assertTrue(Color.luminance(window.color) > 0.5f)
        tap("搜索")
        compose.waitUntil(15_000) { shown("片名、拼音或首字母") }
        tap("首页")
        // The grant is stored after the home tab shows, and the grid is loaded with it once 全部 is
        // tapped.
        grantStored("stub-cms", StubSite.HOST, StubSite.port, listOf(StubSite.HOST))
        compose.waitUntil(15_000) { shown("全部") }
        tap("全部")
        compose.waitUntil(15_000) { shown("长河落日") }
        tap("长河落日")
        compose.waitUntil(15_000) { shown("选集") }
        compose.activity.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        // Back must both close the detail and leave the grid title visible.
        compose.waitUntil(15_000) { !shown("选集") && shown("长河落日") }
    }
}
