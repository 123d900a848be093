/*
 * Tests that PosterLoader, a Coil image loader, refuses a poster from a host not allowed for the
 * source and records the refusal in PosterDenyWatch. That record makes the host a grant candidate.
 * After the grant the image loads, and a second load is served from the disk cache. Each request
 * turns the memory cache off, so every load must come from disk or network.
 */
package app.giraffe8913.mediasource.image

import androidx.test.core.app.ApplicationProvider
import app.giraffe8913.mediasource.StubSite
import app.giraffe8913.mediasource.app.AppGraph
import app.giraffe8913.mediasource.app.MediaSourceApp
import app.giraffe8913.mediasource.awaitAdaptersLoaded
import app.giraffe8913.mediasource.restoreAndClose
import app.giraffe8913.mediasource.grantStored
import coil.decode.DataSource
import coil.request.CachePolicy
import android.os.Looper
import app.giraffe8913.mediasource.eventually
import coil.request.ErrorResult
import coil.request.ImageResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.robolectric.Shadows.shadowOf
import coil.request.ImageRequest
import coil.request.SuccessResult
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PosterLoaderTest {

    private val app: MediaSourceApp = ApplicationProvider.getApplicationContext()

    @After fun close() {
        restoreAndClose()
    }

    /** Coil finishes a request on the main thread: run it elsewhere and idle the main looper meanwhile. */
    private fun load(url: String): ImageResult {
        // Dispatchers.IO keeps the request off the test thread, which has to stay free to idle the
        // main looper.
        val result = CoroutineScope(Dispatchers.IO).async { PosterLoader.get(app).execute(request(url)) }
        // Each poll drains the main looper so Coil can deliver its result.
        eventually { shadowOf(Looper.getMainLooper()).idle(); result.isCompleted }
        return runBlocking { result.await() }
    }

    /**
     * Each request names the source stub-cms, whose allow list and grants decide whether the URL
     * may load.
     */
    private fun request(url: String) = ImageRequest.Builder(app)
        .data(PosterRequest(url, "stub-cms"))
        .memoryCachePolicy(CachePolicy.DISABLED)
        .build()

    @Test
    fun aDeniedPosterHostIsOfferedForAGrantThenLoadsAndIsCached() {
        StubSite.server
        awaitAdaptersLoaded()
        // "localhost" is not among the source's allowed hosts: only a denied poster load names it
        val url = "http://localhost:${StubSite.port}/poster/103.png"
        assertTrue(load(url) is ErrorResult)
        assertTrue(("localhost" to StubSite.port) in PosterDenyWatch.hostsOf("stub-cms"))

        // localhost is offered only because the denied load recorded it.
        val offered = runBlocking { AppGraph.probeGrantCandidates("stub-cms") }.single { it.host == "localhost" }
        grantStored("stub-cms", offered.host, offered.port, offered.ips.map { it.ip })
        val first = load(url) as SuccessResult
        // The first granted load goes to the network, and the second, with the memory cache off,
        // is read from disk.
        assertEquals(DataSource.NETWORK, first.dataSource)
        val second = load(url) as SuccessResult
        assertEquals(DataSource.DISK, second.dataSource)
    }
}
