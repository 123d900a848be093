/*
 * Runs DefaultMediaRepository over a real AdapterStore whose only spec is a dsx spec aimed at a
 * MockWebServer. The server answers CMS-style JSON for one video, id 5, titled Echo. The
 * repository is built lazily with one blocking rescan, after the server exists. The tests follow
 * the home, detail, play and release path and check that unknown source ids are refused.
 */
package app.giraffe8913.mediasource.repo

import app.giraffe8913.mediasource.cmsAnswer
import app.giraffe8913.mediasource.dsxSpecText
import app.giraffe8913.mediasource.jsonServer
import app.giraffe8913.mediasource.model.ErrorCode
import app.giraffe8913.mediasource.model.Outcome
import app.giraffe8913.mediasource.model.PageRequest
import app.giraffe8913.mediasource.model.VideoKey
import app.giraffe8913.mediasource.model.valueOrThrow
import app.giraffe8913.mediasource.net.OkHttpTransport
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class DefaultMediaRepositoryTest {

    private val server: MockWebServer = jsonServer { cmsAnswer(server, listOf(5 to "Echo")) }

    @After fun stop() = server.shutdown()

    /**
     * lazy, so the spec text is built from the running server's host and port on first use.
     */
    private val repository by lazy {
        val specs = object : SpecSource {
            override fun list() = listOf(SpecFile("cms.json", SpecOrigin.FILES))
            override fun read(file: SpecFile) = dsxSpecText(server, "cms")
        }
        val store = AdapterStore(listOf(specs), { OkHttpTransport() })
        runBlocking { store.rescan() }
        DefaultMediaRepository(store)
    }

    @Test
    fun openDetailThenPlayUntilReleased() = runBlocking {
        val key = repository.home("cms", PageRequest.ByPage(1)).valueOrThrow().items.single().key
        val snapshot = repository.openDetail(key).valueOrThrow()
        assertEquals("cms", snapshot.sourceId)
        val source = repository.play(snapshot, 0, 2).valueOrThrow()
        assertEquals("http://${server.hostName}:${server.port}/media/5/a2.m3u8", source.url)
        assertEquals(ErrorCode.INVALID_REQUEST, (repository.play(snapshot, 0, 3) as Outcome.Err).code)

        // After release, the same snapshot is refused with SNAPSHOT_RELEASED instead of being
        // played.
        repository.release(snapshot)
        val refused = repository.play(snapshot, 0, 2) as Outcome.Err
        assertEquals("SNAPSHOT_RELEASED", refused.message)
    }

    @Test
    fun unknownSourcesAreRefused() = runBlocking {
        // VideoKey.of checks the pair first. The repository then names the unknown id in its
        // message, and categories gives INVALID_REQUEST for it.
        val missing = repository.openDetail(VideoKey.of("gone", "1").valueOrThrow()) as Outcome.Err
        assertEquals("SOURCE_NOT_FOUND: gone", missing.message)
        assertEquals(ErrorCode.INVALID_REQUEST, (repository.categories("gone") as Outcome.Err).code)
    }
}
