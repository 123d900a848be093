/*
 * Drives PhoneActivity's Compose UI under Robolectric against the StubSite server and the shared
 * AppGraph, finding nodes by their visible labels. waitFor polls up to 15 seconds for a substring;
 * on timeout it rethrows with a dump of the AppViewModel state. tap clicks the first match,
 * showGrid reloads the merged grid, and openSourceRow opens one row of the sources tab. Tests that
 * need the stub site call grantStub first. After each test the activity is closed before
 * restoreAndClose, so its view model can release its detail while the graph is still open.
 */
package app.giraffe8913.mediasource.ui

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.giraffe8913.mediasource.DSX_SECTIONS
import app.giraffe8913.mediasource.StubSite
import app.giraffe8913.mediasource.app.AppGraph
import app.giraffe8913.mediasource.awaitAdaptersLoaded
import app.giraffe8913.mediasource.grantStored
import app.giraffe8913.mediasource.restoreAndClose
import app.giraffe8913.mediasource.player.PlayerActivity
import app.giraffe8913.mediasource.ui.phone.PhoneActivity
import app.giraffe8913.mediasource.ui.tv.TvActivity
import app.giraffe8913.mediasource.update.Updater
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneActivityTest {

    init {
        // The rule launches the activity around @Before, so the stub server is started here in the
        // constructor, ahead of it.
        StubSite.server
    }

    @get:Rule val compose = createAndroidComposeRule<PhoneActivity>()

    @After fun close() {
        // the activity goes first: its view model releases its detail through the graph
        compose.activityRule.scenario.close()
        restoreAndClose()
    }

    /**
     * fetchSemanticsNodes returns an empty list on no match rather than failing, so this serves
     * both presence and absence checks.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = try {
        // On timeout, the rethrown error carries the view model's message, errors, suggestions and
        // item counts, so a failed wait shows what the screen held.
        compose.waitUntil(15_000) { shown(text) }
    } catch (e: Throwable) {
        val s = viewModel().state.value
        throw AssertionError("no '$text'; message=${s.message} error=${s.error} searchError=${s.searchError} suggestions=${s.suggestions} items=${s.items.size} search=${s.searchItems.map { it.title }}", e)
    }

    /**
     * ViewModelProvider returns the AppViewModel instance the activity already holds, not a new
     * one.
     */
    private fun viewModel() = androidx.lifecycle.ViewModelProvider(compose.activity)[AppViewModel::class.java]

    /**
     * Scrolls the first lazy list until a node with that text is composed, since rows off screen
     * are not in the tree.
     */
    private fun scrollTo(text: String) =
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(text))

    private fun waitGone(text: String) = compose.waitUntil(15_000) { !shown(text) }

    private fun tap(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()

    private fun grantStub() {
        // Adapters must be loaded before the stub-cms grant is stored.
        awaitAdaptersLoaded()
        grantStored("stub-cms", StubSite.HOST, StubSite.port, listOf(StubSite.HOST))
    }

    /** Loads the merged grid again through 全部 and waits for a title of its first page. */
    private fun showGrid() {
        tap("首页")
        waitFor("全部")
        tap("全部")
        // 长河落日 is a title on the first page of the merged grid.
        waitFor("长河落日")
    }

    private fun openSourceRow(name: String) {
        tap("源")
        waitFor("适配器")
        scrollTo(name)
        compose.onAllNodesWithText(name).onFirst().performClick()
    }

    @Test
    fun tabsSwitchAndAMessageShowsThenClears() {
        waitFor("首页")
        tap("搜索")
        waitFor("片名、拼音或首字母")
        tap("收藏/历史")
        waitFor("还没有收藏")
        openSourceRow("演示站")
        // The reload message must appear and then clear by itself for waitGone to pass.
        tap("重新加载")
        waitFor("已重载 演示站")
        waitGone("已重载 演示站")
    }

    @Test
    fun browseLoadsACategoryPageAndThenItsSecondPage() {
        grantStub()
        showGrid()
        waitFor("剧集") // the chips come with the merged list's categories, after a stale grid may show
        tap("剧集")
        waitFor("星辰大海")
        // 星辰大海 is on the first page of 剧集 and 春风十里 only on the second, so it must be absent before
        // scrolling.
        assertTrue("page 2 is not loaded yet", !shown("春风十里"))
        // Scrolling the last list to index 20 brings on the next page; the test expects 24 items
        // once it is appended.
        compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToIndex(20)
        compose.waitUntil(15_000) { viewModel().state.value.items.size == 24 }
        compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText("春风十里"))
    }

    @Test
    fun aSourceWithoutCategoriesPagesThroughItsHomeList() {
        awaitAdaptersLoaded()
        // The grant for home-only is stored before its spec is imported, so its first request is
        // allowed.
        grantStored("home-only", StubSite.HOST, StubSite.port, listOf(StubSite.HOST))
        val vm = viewModel()
        // the import selects the new source, whose list is its home list
        compose.runOnUiThread {
            // A spec with only a home endpoint and page pagination on pg; the empty callback
            // ignores the import result.
            vm.importAdapter(
                """{"schemaVersion":1,"id":"home-only","name":"只有首页","version":"1","baseUrl":"${StubSite.base}",
                "allowedHosts":["127.0.0.1:${StubSite.port}"],
                "endpoints":{"home":{"path":"/api.php/provide/vod","params":{"ac":"detail","pg":"${'$'}{page}"}}},
                "mapping":{"listPath":"${'$'}.list","video":{"id":"${'$'}.vod_id","title":"${'$'}.vod_name"}},
                "pagination":{"type":"page","param":"pg","totalPagesPath":"${'$'}.pagecount"},"playback":{"mode":"inline"}}""",
            ) {}
        }
        waitFor("长河落日")
        // The 40-item count only holds once a second page is appended. waitForIdle inside the
        // condition lets recomposition and loading run between polls.
        compose.runOnUiThread { vm.loadMore() }
        // page 2 of the home list, not page 1 again
        compose.waitUntil(15_000) { compose.waitForIdle(); vm.state.value.items.size == 40 }
    }

    @Test
    fun searchSuggestsFromTheIndexAndMergesRemoteHits() {
        grantStub()
        showGrid()
        tap("搜索")
        // pinyin initials of 星辰大海, whose first page the grid put into the index
        compose.onNode(hasSetTextAction()).performTextInput("xcdh")
        waitFor("星辰大海")
        // Replacing the text and sending the IME action runs the remote search, whose hits are
        // merged into the results.
        compose.onNode(hasSetTextAction()).performTextReplacement("春风")
        compose.onNode(hasSetTextAction()).performImeAction()
        waitFor("春风十里")
    }

    @Test
    fun detailPlaysAnEpisodeAndTheLibraryReopensIt() {
        grantStub()
        showGrid()
        tap("长河落日")
        waitFor("选集")
        assertTrue(shown("高清"))
        tap("收藏")
        waitFor("已收藏")
        // The click starts PlayerActivity, which Robolectric records instead of launching. The
        // test therefore polls for the recorded intent, then checks its class and url extra.
        compose.onAllNodesWithText("第2集").onFirst().performScrollTo().performClick()
        compose.waitUntil(15_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component!!.className)
        assertEquals("${StubSite.base}/hls/101/0/2.m3u8", started.getStringExtra("url"))

        // Back closes the detail. The library then lists the played video with its line and
        // episode, and clicking the title reopens the detail.
        compose.activity.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitGone("选集")
        tap("收藏/历史")
        waitFor("线路1 · 第2集")
        compose.onAllNodesWithText("长河落日").onLast().performClick()
        waitFor("选集")
    }

    @Test
    fun sourcesDisableImportReloadAndDeleteWithConfirm() {
        awaitAdaptersLoaded()
        openSourceRow("演示站")
        // The first toggle on the opened row disables 演示站, which leaves the home tab with no
        // usable source.
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        tap("首页")
        waitFor("还没有可用的源")

        tap("源")
        waitFor("适配器")
        scrollTo("导入")
        // Pastes a dsx spec into the import field. The label 导入 matches more than once, so the
        // last match is the one clicked.
        compose.onNode(hasSetTextAction()).performTextInput(
            """{"schemaVersion":1,"id":"pasted","name":"粘贴的源","version":"1","engine":"dsx",
            "baseUrl":"${StubSite.base}/api.php/provide/vod","allowedHosts":["127.0.0.1:${StubSite.port}"],$DSX_SECTIONS}""",
        )
        compose.onAllNodesWithText("导入").onLast().performScrollTo().performClick()
        waitFor("导入成功")
        openSourceRow("粘贴的源")
        // Deleting asks for confirmation; the last 删除 confirms, after which AppGraph no longer
        // lists the source.
        tap("删除")
        waitFor("将不再加载")
        compose.onAllNodesWithText("删除").onLast().performClick()
        waitFor("已删除该源")
        assertTrue(AppGraph.sources.none { it.source.id == "pasted" })
    }

    @Test
    fun grantDialogGrantsTheLoopbackAddressAndRevokes() {
        awaitAdaptersLoaded()
        openSourceRow("演示站")
        // Granting the loopback address lets showGrid load. After revoking it, the next load of 全部
        // fails with HOST_BLOCKED.
        tap("网络授权")
        waitFor("环回")
        tap("授权 127.0.0.1")
        waitFor("已授权 1 个 IP")
        showGrid()

        openSourceRow("演示站")
        tap("网络授权")
        waitFor("撤销")
        tap("撤销")
        // The revocation is polled through AppGraph because it does not land synchronously with
        // the tap.
        compose.waitUntil(15_000) { AppGraph.confirmedGrants("stub-cms").isEmpty() }
        tap("关闭")
        tap("首页")
        tap("全部")
        waitFor("HOST_BLOCKED")
    }

    @Test
    fun blockListRefusesTheHostUntilUnblocked() {
        grantStub()
        tap("源")
        waitFor("适配器")
        scrollTo("主机拦截清单")
        tap("主机拦截清单")
        // Matches only the text field inside the dialog, apart from any other field on screen.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("127.0.0.1")
        tap("拦截")
        waitFor("解除")
        tap("关闭")
        // The summary counts one blocked host and the grid fails. Unblocking through AppGraph
        // directly then lets showGrid succeed.
        waitFor("1 个主机")
        tap("首页")
        tap("全部")
        waitFor("HOST_BLOCKED")
        AppGraph.unblockHost("127.0.0.1")
        showGrid()
    }

    @Test
    fun otherSectionStartsTvModeAndSavesTheUpdateSource() {
        awaitAdaptersLoaded()
        tap("源")
        waitFor("适配器")
        scrollTo("TV 模式")
        tap("TV 模式")
        // Robolectric records the TvActivity start instead of launching it.
        assertEquals(TvActivity::class.java.name, shadowOf(compose.activity).nextStartedActivity.component!!.className)
        tap("更新源")
        waitFor("清单路径")
        // The third text field in the dialog takes the manifest path; Updater.source reads the
        // saved value back.
        compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[2].performTextInput("https://updates.example/app.json")
        tap("保存")
        assertEquals("https://updates.example/app.json", Updater.source(compose.activity).manifestPath)
        waitFor("已内置直链")
    }
}
