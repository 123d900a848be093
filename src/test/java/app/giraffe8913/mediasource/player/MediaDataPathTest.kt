/*
 * Follows media bytes through the player's data source for stub-cms. A loopback HLS playlist is
 * refused until granted, then comes back with every segment URI absolute and one odd block
 * removed, and a segment reads byte for byte. It also checks that a 206 answer to a ranged read is
 * read whole, and that AdBlockFilter keeps the playlist header and end tag when the removed block
 * sits at either end. Grants are stored per test, and `restoreAndClose` runs after each one.
 */
package app.giraffe8913.mediasource.player

import android.net.Uri
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DataSpec
import androidx.test.core.app.ApplicationProvider
import app.giraffe8913.mediasource.StubSite
import app.giraffe8913.mediasource.app.AppGraph
import app.giraffe8913.mediasource.app.MediaSourceApp
import app.giraffe8913.mediasource.awaitAdaptersLoaded
import app.giraffe8913.mediasource.restoreAndClose
import app.giraffe8913.mediasource.grantStored
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import java.io.File
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class MediaDataPathTest {

    private val app: MediaSourceApp = ApplicationProvider.getApplicationContext()

    @Before fun loaded() {
        StubSite.server
        awaitAdaptersLoaded()
    }

    @After fun close() {
        restoreAndClose()
    }

    private fun read(url: String, position: Long = 0): ByteArray {
        // The Referer given here goes out with each request, which the playlist test sees arrive
        // at the stub.
        val source = AppGraph.dataSourceFactory("stub-cms", mapOf("Referer" to "https://site.example/"))!!.createDataSource()
        try {
            source.open(DataSpec.Builder().setUri(Uri.parse(url)).setPosition(position).build())
            // Reads 4 KB at a time and stops when `read` returns 0 or less, such as the
            // end-of-input marker. `copyOf` trims each chunk to the bytes actually read.
            return generateSequence { ByteArray(4096).let { b -> source.read(b, 0, b.size).takeIf { it > 0 }?.let { b.copyOf(it) } } }
                .fold(ByteArray(0)) { all, chunk -> all + chunk }
        } finally {
            source.close()
        }
    }

    @Test
    fun playlistIsRewrittenAndFilteredThenASegmentReads() {
        val playlist = "${StubSite.base}/hls/104/0/1.m3u8"
        try {
            read(playlist)
            fail("an ungranted loopback host must be refused")
        } catch (e: DataSourceException) {
            // refused by the host policy before any request
        }
        // The grant names the host itself as its IP.
        grantStored("stub-cms", StubSite.HOST, StubSite.port, listOf(StubSite.HOST))

        val lines = String(read(playlist)).lines()
        // `lastHeaders` is looked up by the lower-case header name.
        assertEquals(listOf("https://site.example/"), StubSite.server.lastHeaders("/hls/104/0/1.m3u8")["referer"])
        val segments = lines.filter { it.isNotBlank() && !it.startsWith("#") }
        // eight blocks, the odd-encoded one dropped, every URI absolute
        assertEquals((0..7).filter { it != 3 }.map { "${StubSite.base}/hls/104/0/1-$it.ts" }, segments)
        assertFalse(lines.any { it.contains("1-3.ts") })

        val segment = read(segments.first())
        // The segment must match the bytes of `stubs/media/content.ts`, read relative to the
        // test's working directory.
        assertTrue(segment.contentEquals(File("stubs/media/content.ts").readBytes()))
    }

    @Test
    fun aRangeAnsweredWith206ReadsThePartialBodyWhole() {
        val server = MockWebServer().apply {
            // Answers 206 with 500 zero bytes, whatever range is asked for.
            enqueue(MockResponse().setResponseCode(206).setBody(Buffer().write(ByteArray(500))))
            // Binds to StubSite.HOST on port 0, a free port, so the grant below can name the same
            // host.
            start(InetAddress.getByName(StubSite.HOST), 0)
        }
        try {
            grantStored("stub-cms", StubSite.HOST, server.port, listOf(StubSite.HOST))
            // Starting at position 1000 is sent as the open-ended Range header, and all 500 body
            // bytes must come back.
            assertEquals(500, read("http://${StubSite.HOST}:${server.port}/v.mp4", position = 1000).size)
            assertEquals("bytes=1000-", server.takeRequest().getHeader("Range"))
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun droppingTheFirstOrLastBlockKeepsThePlaylistHeaderAndEndTag() {
        // Eight segments, 0.ts through 7.ts, each preceded by a DISCONTINUITY tag except the
        // first, between a two-line header and ENDLIST.
        val lines = listOf("#EXTM3U", "#EXT-X-TARGETDURATION:2") +
            (0..7).flatMap { listOfNotNull("#EXT-X-DISCONTINUITY".takeIf { _ -> it > 0 }, "#EXTINF:2,", "$it.ts") } + "#EXT-X-ENDLIST"
        val blocks = AdBlockFilter.analyze(lines, "http://h.example/")
        // Runs once with the odd block first and once with it last.
        for (odd in listOf(0, 7)) {
            // Gives one block a fingerprint unlike all the others, so `decide` drops it.
            val fingerprints = blocks.indices.associateWith { if (it == odd) "ad" else "main" }
            val kept = AdBlockFilter.rebuild(lines, blocks, AdBlockFilter.decide(blocks, fingerprints)).lines()
            assertEquals(listOf("#EXTM3U", "#EXT-X-TARGETDURATION:2"), kept.take(2))
            assertEquals("#EXT-X-ENDLIST", kept.last())
            assertFalse("$odd.ts" in kept)
        }
    }
}
