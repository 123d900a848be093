package app.giraffe8913.mediasource.model

/**
 * 剧集。
 *
 * - [ref]：不透明的剧集引用。
 * - [headers] / [resolveHeaders]：逐剧播放与解析请求头。
 * - [protocol]：协议提示；默认 [Protocol.UNKNOWN]。
 */
data class Episode(
    val index: Int,
    val name: String?,
    val ref: String,
    val headers: Map<String, String> = emptyMap(),
    val resolveHeaders: Map<String, String> = emptyMap(),
    val protocol: Protocol = Protocol.UNKNOWN,
)
