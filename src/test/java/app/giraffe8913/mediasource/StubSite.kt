package app.giraffe8913.mediasource

import app.giraffe8913.mediasource.app.AppGraph
import app.giraffe8913.mediasource.repo.AdapterLoadState
import stubs.CmsServer
import androidx.test.core.app.ApplicationProvider
import app.giraffe8913.mediasource.data.MediaDatabase
import kotlinx.coroutines.runBlocking

/** The stub video site on the port the bundled specs name, started once per test JVM. */
object StubSite {
    val server: CmsServer by lazy { CmsServer.start(CmsServer.DEFAULT_PORT) }
    const val HOST = "127.0.0.1"
    val port get() = server.port()
    val base get() = "http://$HOST:$port"
}

/** Polls [check] until it holds (background work of the app), failing after [timeoutMs]. */
fun eventually(timeoutMs: Long = 10_000, check: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!check()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(20)
    }
}

/**
 * Grants [ips] of [host]:[port] to [sourceId] and waits until the grant is stored: the grant store
 * that app start loads in the background replaces its memory with the stored rows when it lands.
 */
fun grantStored(sourceId: String, host: String, port: Int, ips: List<String>) {
    val grants = MediaDatabase.get(ApplicationProvider.getApplicationContext()).networkGrants()
    eventually {
        AppGraph.grantResolvedIps(sourceId, host, port, ips)
        Thread.sleep(100)
        runBlocking { grants.all().any { it.adapterId == sourceId && it.host == host && it.port == port } } &&
            AppGraph.confirmedGrants(sourceId).any { it.host == host && it.port == port }
    }
}

/**
 * Undoes what a UI test may have changed (grants, blocked hosts, a disabled stub source), waits
 * until the background writes are stored, and closes the graph, whose scope would drop them.
 */
fun restoreAndClose() {
    val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    AppGraph.revokeAllGrants("stub-cms")
    AppGraph.blockedHosts().forEach(AppGraph::unblockHost)
    AppGraph.setSourceEnabled("stub-cms", true)
    val scope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO)
    val grants = MediaDatabase.get(context).networkGrants()
    val states = app.giraffe8913.mediasource.data.AdapterStateDataStore(context, scope)
    val blocked = app.giraffe8913.mediasource.data.BlockListDataStore(context, scope)
    eventually {
        runBlocking {
            blocked.load()
            grants.all().none { it.adapterId == "stub-cms" } && states.load()["stub-cms"] != false && blocked.snapshot().isEmpty()
        }
    }
    AppGraph.close()
}

/** Waits for the adapters' load that app start (or a rescan) began. */
fun awaitAdaptersLoaded() = eventually { AppGraph.loadState is AdapterLoadState.Done }
