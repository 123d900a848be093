/*
 * Exercises JsonAdapter against two specs served by one MockWebServer. `pagedSite` uses page
 * numbers, a cms-style detail and inline play. `cursorSite` uses a cursor, an array-shaped detail
 * and a play endpoint that resolves the URL. The route answers by path, with fixtures that hold
 * the edge cases under test: an item without an id, a float id, categories with a blank or missing
 * field, a detail with a non-URL entry, and a foreign host. Each spec must parse cleanly before an
 * adapter is built over a fresh OkHttpTransport, and the last test also checks JsonBody's byte
 * decoding directly.
 */
package app.giraffe8913.mediasource.adapter.json

import app.giraffe8913.mediasource.jsonServer
import app.giraffe8913.mediasource.model.ErrorCode
import app.giraffe8913.mediasource.model.Outcome
import app.giraffe8913.mediasource.model.PageRequest
import app.giraffe8913.mediasource.model.PlayRequest
import app.giraffe8913.mediasource.model.Protocol
import app.giraffe8913.mediasource.model.VideoKey
import app.giraffe8913.mediasource.model.valueOrThrow
import app.giraffe8913.mediasource.net.OkHttpTransport
import app.giraffe8913.mediasource.specText
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class JsonAdapterTest {

    private val server: MockWebServer = jsonServer { req ->
        val url = req.requestUrl!!
        // URLs are built from the request's own host and port, so they fall within the spec's
        // allowed hosts.
        val base = "http://${url.host}:${url.port}"
        when (url.encodedPath) {
            "/api/home" -> """{"data":{"pages":2,"list":[{"id":1,"name":"Alpha","pic":"$base/1.png"},{"id":2.0,"name":"Beta"},{"name":"no id"}]}}"""
            "/api/cats" -> """{"classes":[{"tid":7,"tname":"Drama"},{"tid":"","tname":"skipped"},{"tid":8}]}"""
            "/api/list/7" -> """{"data":{"pages":2,"list":[{"id":3,"name":"Gamma"}]}}"""
            "/api/search" -> """{"data":{"list":[{"id":4,"name":"${url.queryParameter("wd")}"}]}}"""
            "/api/detail" -> """{"data":{"id":1,"name":"Alpha","from":"HD${'$'}${'$'}${'$'}SD",
                "urls":"Ep1${'$'}$base/v/1.m3u8#bad-ref#Ep2${'$'}$base/v/2.mp4${'$'}${'$'}${'$'}Ep1${'$'}http://elsewhere.example/v.m3u8"}}"""
            "/feed" -> when (url.queryParameter("c")) {
                // With no `c` the feed points to p2, and p2 ends the feed. Any other cursor is
                // echoed back as `next`, so that cursor never advances.
                null -> """{"items":[{"id":"a","t":"First"}],"next":"p2"}"""
                "p2" -> """{"items":[{"id":"b","t":"Second"}]}"""
                else -> """{"items":[{"id":"c","t":"Again"}],"next":"${url.queryParameter("c")}"}"""
            }
            "/d/a" -> """{"video":{"t":"First"},"lines":[{"name":"Main","eps":[{"n":"One","r":"r-1"},{"n":"Empty","r":""}]}]}"""
            "/play" -> """{"url":"$base/v/${url.queryParameter("ref")}.m3u8"}"""
            else -> null
        }
    }

    @After fun stop() = server.shutdown()

    /**
     * `path` replaces the default `/api` suffix of the base URL. `cursorSite` passes an empty one
     * so its paths, such as `/feed`, sit at the server root.
     */
    private fun adapter(body: String, path: String = "/api"): JsonAdapter {
        val parsed = SpecParser.parse(specText(server, "demo", body, path))
        // The parse errors form the failure message, so a broken fixture spec shows what went
        // wrong.
        assertTrue(parsed.errors.toString(), parsed.ok)
        return JsonAdapter(parsed.spec!!, OkHttpTransport())
    }

    /** Page mode, cms detail, inline play. */
    private fun pagedSite() = adapter(
        """"pageSize":3,"strictAllowlist":true,"headers":{"X-Spec":"s"},
        "endpoints":{"home":{"path":"/home","params":{"pg":"${'$'}{page}"}},"categories":{"path":"/cats"},
          "list":{"path":"/list/${'$'}{categoryId}","params":{"pg":"${'$'}{page}"}},
          "search":{"path":"/search","params":{"wd":"${'$'}{keyword}","pg":"${'$'}{page}"}},
          "detail":{"path":"/detail","params":{"id":"${'$'}{videoId}"},"headers":{"x-spec":"endpoint"}}},
        "mapping":{"listPath":"${'$'}.data.list","categoryPath":"${'$'}.classes",
          "video":{"id":"${'$'}.id","title":"${'$'}.name","cover":"${'$'}.pic"},
          "category":{"id":"${'$'}.tid","name":"${'$'}.tname"},
          "detail":{"format":"cms","videoPath":"${'$'}.data","lineNames":"${'$'}.from","lineUrls":"${'$'}.urls"}},
        "pagination":{"type":"page","param":"pg","totalPagesPath":"${'$'}.data.pages"},
        "playback":{"mode":"inline","headers":{"Referer":"r"}}""",
    )

    /** Cursor mode, array detail, resolve play; no categories, list or search. */
    private fun cursorSite() = adapter(
        """"endpoints":{"home":{"path":"/feed","params":{"c":"${'$'}{cursor}"}},"detail":{"path":"/d/${'$'}{videoId}"},
          "play":{"path":"/play","params":{"ref":"${'$'}{episodeRef}"}}},
        "mapping":{"listPath":"${'$'}.items","video":{"id":"${'$'}.id","title":"${'$'}.t"},
          "detail":{"format":"array","videoPath":"${'$'}.video","linesPath":"${'$'}.lines","lineName":"${'$'}.name",
            "lineEpisodes":"${'$'}.eps","episodeName":"${'$'}.n","episodeRef":"${'$'}.r"}},
        "pagination":{"type":"cursor","param":"c","cursorPath":"${'$'}.next"},
        "playback":{"mode":"resolve","urlPath":"${'$'}.url"}""",
        path = "",
    )

    @Test
    fun pagedSiteBrowsesSearchesAndPlaysInline() = runBlocking {
        val site = pagedSite()
        val home = site.home(site.source.pagination.first).valueOrThrow()
        // the item without an id is dropped; 2.0 is an integral id
        assertEquals(listOf("demo:1", "demo:2"), home.items.map { it.key.raw })
        // The cover comes straight from `pic`, which the route already made absolute.
        assertEquals("http://${server.hostName}:${server.port}/1.png", home.items[0].cover)
        // `totalPagesPath` reads `pages = 2`, so page 1 has `ByPage(2)` as next.
        assertEquals(PageRequest.ByPage(2), home.next)
        assertEquals(1, home.pageIndex)
        assertEquals("/api/home?pg=1", server.takeRequest().path)

        // The category with a blank `tid` is dropped, and the one without `tname` takes its id as
        // its name, giving 8 to 8.
        assertEquals(listOf("7" to "Drama", "8" to "8"), site.categories().valueOrThrow().map { it.id to it.name })
        server.takeRequest()

        // `categoryId` is filled into the path as `/list/7`, and page 2 is requested, which with
        // `pages = 2` is the last page.
        val list = site.list("7", PageRequest.ByPage(2)).valueOrThrow()
        assertEquals(listOf("Gamma"), list.items.map { it.title })
        assertNull("page 2 of 2 is the last", list.next)

        // The keyword is non-ASCII and holds a space. The server echoes the decoded `wd` back as
        // the title, so equality shows the keyword survived encoding and decoding.
        val found = site.search("星 球", PageRequest.ByPage(1)).valueOrThrow()
        assertEquals("星 球", found.items.single().title)
        // A keyword of only spaces yields an Err rather than an empty page.
        val blank = site.search("  ", PageRequest.ByPage(1))
        assertEquals(ErrorCode.INVALID_REQUEST, (blank as Outcome.Err).code)

        val key = home.items[0].key
        val detail = site.detail(key).valueOrThrow()
        assertEquals(key, detail.videoKey)
        // The line names come from splitting `HD$$$SD` on the triple separator.
        assertEquals(listOf("HD", "SD"), detail.lines.map { it.lineName })
        // "bad-ref" is no URL, so inline mode drops it and the numbering has no gap
        assertEquals(listOf(1 to "Ep1", 2 to "Ep2"), detail.lines[0].episodes.map { it.index to it.name })
        // The second kept episode ends in `.mp4`, so its protocol is MP4, while the `.m3u8` one
        // played below is HLS.
        assertEquals(Protocol.MP4, detail.lines[0].episodes[1].protocol)

        // Line index 0, episode 1, is Ep1 of the HD line.
        val play = site.play(PlayRequest.from(detail, 0, 1).valueOrThrow()).valueOrThrow()
        assertEquals("http://${server.hostName}:${server.port}/v/1.m3u8", play.url)
        assertEquals(Protocol.HLS, play.protocol)
        // Play headers merge the spec-level X-Spec with playback's Referer. The detail endpoint's
        // own `x-spec` is not part of the play headers.
        assertEquals(mapOf("X-Spec" to "s", "Referer" to "r"), play.headers)

        // the strict allow list refuses the second line's host
        val elsewhere = site.play(PlayRequest.from(detail, 1, 1).valueOrThrow())
        assertEquals(ErrorCode.HOST_BLOCKED, (elsewhere as Outcome.Err).code)
    }

    @Test
    fun endpointHeadersOverrideSpecHeadersCaseInsensitively() = runBlocking {
        val site = pagedSite()
        site.detail(VideoKey.of("demo", "1").valueOrThrow()).valueOrThrow()
        val sent = server.takeRequest()
        assertEquals("/api/detail?id=1", sent.path)
        // The detail endpoint's lower-case `x-spec` replaces the spec's X-Spec, so exactly one
        // value is sent.
        assertEquals(listOf("endpoint"), sent.headers.values("X-Spec"))
        // A User-Agent is sent even though neither the spec nor the endpoint sets one.
        assertEquals("MediaSource/0.1 (Android)", sent.getHeader("User-Agent"))
    }

    @Test
    fun cursorSitePagesResolvesAndRefusesAStalledCursor() = runBlocking {
        val site = cursorSite()
        // The first request carries no cursor: as the bare `/feed` path shows, the `c` parameter
        // is left out rather than sent empty.
        val first = site.home(site.source.pagination.first).valueOrThrow()
        assertEquals("/feed", server.takeRequest().path)
        assertEquals(PageRequest.ByCursor("p2"), first.next)
        // Cursor pages have no page number and report -1.
        assertEquals(-1, first.pageIndex)
        val second = site.home(first.next!!).valueOrThrow()
        assertEquals("/feed?c=p2", server.takeRequest().path)
        assertEquals(listOf("Second"), second.items.map { it.title })
        assertNull(second.next)
        // The server answers the cursor `stuck` with `next = stuck`, the same cursor that was
        // sent, and the adapter refuses that.
        val stalled = site.home(PageRequest.ByCursor("stuck"))
        assertTrue((stalled as Outcome.Err).message.startsWith("CURSOR_STALLED"))
        // a page request of the wrong mode is refused
        assertEquals(ErrorCode.INVALID_REQUEST, (site.home(PageRequest.ByPage(1)) as Outcome.Err).code)
        // `cursorSite` declares no categories endpoint, so the call is NOT_SUPPORTED.
        assertEquals(ErrorCode.NOT_SUPPORTED, (site.categories() as Outcome.Err).code)

        val detail = site.detail(first.items[0].key).valueOrThrow()
        assertEquals("Main", detail.lines.single().lineName)
        // The episode with an empty ref is dropped, leaving r-1 alone.
        assertEquals(listOf("r-1"), detail.lines.single().episodes.map { it.ref })
        // Resolve mode calls `/play` with `ref=r-1` and takes the playable URL from `url` in the
        // answer.
        val play = site.play(PlayRequest.from(detail, 0, 1).valueOrThrow()).valueOrThrow()
        assertEquals("http://${server.hostName}:${server.port}/v/r-1.m3u8", play.url)
    }

    @Test
    fun statusAndBodyFailuresMapToErrorCodes() = runBlocking {
        val site = pagedSite()
        // 404 from the list endpoint of an unknown category
        assertEquals(ErrorCode.EMPTY_RESULT, (site.list("9", PageRequest.ByPage(1)) as Outcome.Err).code)
        assertEquals(ErrorCode.PARSE_ERROR, (JsonBody.parse("<html>".toByteArray(), "text/html") as Outcome.Err).code)
        // A leading UTF-8 byte order mark is skipped before parsing.
        val bom = JsonBody.parse(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + "[1]".toByteArray(), null)
        assertEquals("[1]", bom.valueOrThrow().toString())
        // The é is a single ISO-8859-1 byte. Decoding by the declared charset gives back the same
        // character, which reading the byte as UTF-8 would not.
        val latin = JsonBody.parse("{\"a\":\"é\"}".toByteArray(Charsets.ISO_8859_1), "application/json; charset=ISO-8859-1")
        assertEquals("{\"a\":\"é\"}", latin.valueOrThrow().toString())
    }
}
