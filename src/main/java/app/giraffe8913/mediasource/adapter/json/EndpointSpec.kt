package app.giraffe8913.mediasource.adapter.json

/** 单个端点的请求描述 */
data class EndpointSpec(
    val method: HttpMethod = HttpMethod.GET,
    val path: String = "",
    /** body 的编码 */
    val encoding: BodyEncoding? = null,
    val params: Map<String, String> = emptyMap(),
    val body: Map<String, String> = emptyMap(),
    val headers: Map<String, String> = emptyMap(),
)
