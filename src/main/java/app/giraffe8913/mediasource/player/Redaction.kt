/*
 * url parses with java.net.URI and rebuilds the output only from scheme, host, port and path
 * parts. text finds candidates with a regex and passes each match to url.
 */
package app.giraffe8913.mediasource.player

import java.net.URI

/**
 * 日志/展示用脱敏：对 URL 做最小化，保留 scheme+host+端口 + path 首段到 `/`，
 * 丢弃 query、userinfo、后续 path、片段；空串、无法解析或非 http(s) URL 退化 [URL_PLACEHOLDER]。
 *
 * 自由文本 [text] 扫描其中嵌入的 http(s) url，逐个复用 [url] 剥离，只留脱敏后字符串。
 */
object Redaction {
    private const val URL_PLACEHOLDER = "[url]"

    /** 文本内嵌 http(s) url（自由散文中提取；遇空白/引号/常见括号/中英文标点截断；英文冒号属端口/userinfo，不截断）。 */
    private val URL_PATTERN = Regex("""(?i)https?://[^\s"'<>()（）\[\]，,；;：]+""")

    fun url(raw: String?): String {
        val cooked = raw?.trim().orEmpty()
        if (cooked.isEmpty()) return URL_PLACEHOLDER
        val parsed = runCatching { URI(cooked) }.getOrNull() ?: return URL_PLACEHOLDER
        val scheme = parsed.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") return URL_PLACEHOLDER
        val host = parsed.host?.lowercase()?.takeIf { it.isNotBlank() } ?: return URL_PLACEHOLDER
        val firstSegment = parsed.path.orEmpty()
            .split('/')
            .firstOrNull { it.isNotBlank() }
            ?.take(24)
        buildString {
            append(scheme).append("://").append(host)
            // A port of -1 means none was written, so default ports are never added.
            if (parsed.port != -1) append(':').append(parsed.port)
            append('/')
            if (!firstSegment.isNullOrBlank()) append(firstSegment).append('/')
            append('…')
        }.let { return it }
    }

    /**
     * 自由文本打码：逐个 http(s) 片段复用 [url] 剥离敏感部分（query/userinfo/
     * 后续路径），其余散文原样保留。
     */
    fun text(message: String?): String {
        if (message == null) return ""
        if (message.isEmpty()) return message
        // A match that URI cannot parse becomes the placeholder instead of being kept.
        return URL_PATTERN.replace(message) { url(it.value) }
    }
}
