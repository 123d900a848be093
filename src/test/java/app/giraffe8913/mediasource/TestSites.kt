package app.giraffe8913.mediasource

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** A MockWebServer answering JSON from [route] (path and query in, body out; null is a 404). */
fun jsonServer(route: (RecordedRequest) -> String?): MockWebServer = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse =
            route(request)?.let { MockResponse().setHeader("Content-Type", "application/json").setBody(it) }
                ?: MockResponse().setResponseCode(404)
    }
    start()
}

/** A spec in json engine form for [server]'s host, with [body] holding the remaining top-level keys. */
fun specText(server: MockWebServer, id: String, body: String, path: String = "/api"): String {
    val hostPort = "${server.hostName}:${server.port}"
    return """{"schemaVersion":1,"id":"$id","name":"Site $id","version":"1",
        "baseUrl":"http://$hostPort$path","allowedHosts":["$hostPort"],$body}"""
}

/** A spec of the CMS video API for the dsx engine. */
fun dsxSpecText(server: MockWebServer, id: String): String {
    val hostPort = "${server.hostName}:${server.port}"
    return """{"schemaVersion":1,"id":"$id","name":"CMS $id","version":"1","engine":"dsx",
        "baseUrl":"http://$hostPort/api.php/provide/vod","allowedHosts":["$hostPort"],"pageSize":2,$DSX_SECTIONS}"""
}

/** The sections the parser asks of every spec; the dsx engine reads none of them. */
const val DSX_SECTIONS = """"endpoints":{"home":{}},"mapping":{"video":{}},"pagination":{"type":"page"},"playback":{"mode":"inline"}"""

/** A CMS video API answer: [videos] as `vod_id` to `vod_name`, two lines of two episodes each. */
fun cmsAnswer(server: MockWebServer, videos: List<Pair<Int, String>>, page: Int = 1, pageCount: Int = 1): String {
    val base = "http://${server.hostName}:${server.port}/media"
    val list = videos.joinToString(",") { (id, name) ->
        """{"vod_id":$id,"vod_name":"$name","vod_pic":"$base/$id.png","vod_remarks":"HD","vod_year":"2024",
        "vod_area":"CN","vod_content":"about $name","type_id":1,"vod_play_from":"lineA${'$'}${'$'}${'$'}lineB",
        "vod_play_url":"E1${'$'}$base/$id/a1.m3u8#E2${'$'}$base/$id/a2.m3u8${'$'}${'$'}${'$'}E1${'$'}$base/$id/b1.m3u8#E2${'$'}$base/$id/b2.m3u8"}"""
    }
    return """{"code":1,"page":$page,"pagecount":$pageCount,"limit":2,"total":${videos.size},"list":[$list],
        "class":[{"type_id":1,"type_name":"Movies"},{"type_id":2,"type_name":"Series"}]}"""
}
