/*
 * Runs a DsxAdapter against a MockWebServer that imitates the CMS video API, then checks one
 * sequence of calls: home paging, categories, list, search, detail and play. The server's route
 * picks its answer by query parameter. `ids` filters the three-title catalogue by id, `wd` filters
 * it by substring of the name, and otherwise `pg` slices it two per page across two pages. Each
 * adapter call that reaches the server is followed by `takeRequest`, so the recorded requests stay
 * in step with the calls that made them.
 */
package app.giraffe8913.mediasource.adapter.dsx

import app.giraffe8913.mediasource.adapter.json.SpecParser
import app.giraffe8913.mediasource.cmsAnswer
import app.giraffe8913.mediasource.dsxSpecText
import app.giraffe8913.mediasource.jsonServer
import app.giraffe8913.mediasource.model.Capability
import app.giraffe8913.mediasource.model.PageRequest
import app.giraffe8913.mediasource.model.PlayRequest
import app.giraffe8913.mediasource.model.SourceType
import app.giraffe8913.mediasource.model.valueOrThrow
import app.giraffe8913.mediasource.net.OkHttpTransport
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class DsxAdapterTest {

    /**
     * The route reads `server` only while serving a request, and by then the property holds the
     * started server.
     */
    private val server: MockWebServer = jsonServer { req ->
        val url = req.requestUrl!!
        val catalogue = listOf(1 to "Alpha", 2 to "Beta", 3 to "Gamma")
        when {
            url.encodedPath != "/api.php/provide/vod" -> null
            url.queryParameter("ids") != null ->
                cmsAnswer(server, catalogue.filter { it.first.toString() == url.queryParameter("ids") })
            url.queryParameter("wd") != null ->
                cmsAnswer(server, catalogue.filter { it.second.contains(url.queryParameter("wd")!!) })
            else -> {
                val page = url.queryParameter("pg")?.toInt() ?: 1
                // Page 2 drops the first two entries, leaving only Gamma, and `pageCount = 2`
                // marks that page as the last.
                cmsAnswer(server, catalogue.drop((page - 1) * 2).take(2), page, pageCount = 2)
            }
        }
    }

    @After fun stop() = server.shutdown()

    /**
     * Built on first use from a spec that names this server's host and port.
     */
    private val adapter by lazy {
        DsxAdapter(SpecParser.parse(dsxSpecText(server, "cms")).spec!!, OkHttpTransport())
    }

    @Test
    fun speaksTheCmsApi() = runBlocking {
        assertEquals(SourceType.BUILTIN, adapter.source.sourceType)
        assertEquals(Capability.entries.toSet(), adapter.source.capabilities)

        // The first request comes from the spec's pagination, and the expected path shows
        // `ac=detail` on listing calls as well as on detail.
        val home = adapter.home(adapter.source.pagination.first).valueOrThrow()
        assertEquals("/api.php/provide/vod?ac=detail&pg=1", server.takeRequest().path)
        assertEquals(listOf("cms:1", "cms:2"), home.items.map { it.key.raw })
        assertEquals(2024, home.items[0].year)
        // Page 1 of 2 gives `ByPage(2)` as next, while page 2 of 2 gives null.
        assertEquals(PageRequest.ByPage(2), home.next)
        val last = adapter.home(home.next!!).valueOrThrow()
        assertEquals(listOf("Gamma"), last.items.map { it.title })
        assertEquals(null, last.next)
        // Discards the second home request so the next `takeRequest` reads the categories call.
        server.takeRequest()

        assertEquals(listOf("1" to "Movies", "2" to "Series"), adapter.categories().valueOrThrow().map { it.id to it.name })
        server.takeRequest()
        adapter.list("2", PageRequest.ByPage(1)).valueOrThrow()
        assertEquals("/api.php/provide/vod?ac=detail&t=2&pg=1", server.takeRequest().path)

        assertEquals(listOf("Beta"), adapter.search("Be", PageRequest.ByPage(1)).valueOrThrow().items.map { it.title })
        server.takeRequest()

        val detail = adapter.detail(home.items[1].key).valueOrThrow()
        assertEquals("/api.php/provide/vod?ac=detail&ids=2", server.takeRequest().path)
        assertEquals("about Beta", detail.video.description)
        assertEquals(listOf("lineA", "lineB"), detail.lines.map { it.lineName })
        assertEquals(listOf("E1", "E2"), detail.lines[1].episodes.map { it.name })
        // Line index 1 is lineB and episode 2 is E2, which is why the URL ends in `b2.m3u8`. The
        // line index counts from zero and the episode number counts from one.
        val play = adapter.play(PlayRequest.from(detail, 1, 2).valueOrThrow()).valueOrThrow()
        assertEquals("http://${server.hostName}:${server.port}/media/2/b2.m3u8", play.url)
    }
}
