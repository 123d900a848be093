/*
 * Rewrites an HLS playlist line by line so every relative reference becomes absolute against the
 * playlist's own URL. Plain URI lines are resolved whole, comment lines only in their quoted URI
 * attributes, and blank lines pass through. References that start with http, https or data are
 * left as they are. Input that is empty, or a base that cannot be parsed, comes back unchanged.
 */
package app.giraffe8913.mediasource.player

import java.net.URI
import java.util.Locale
import kotlin.text.Regex

/**
 * HLS 索引重写：把上游索引里的相对引用按索引自身的 URL 解析为绝对地址。
 *
 * 覆盖：
 * - 非注释行 → 整行为 URI（相对引用按 m3u8 自身基址解析）；
 * - 注释行里的 `URI="…"` 属性。
 *
 * `http`/`https`/`data:` 引用视为绝对，不改写。本对象纯逻辑、零 Android 依赖。
 */
object HlsPlaylistRewriter {
    /** 注释行里的 `URI="…"` 属性。 */
    private val uriAttr = Regex("""URI="([^"]*)"""")

    /** 路径是否为 HLS 索引（.m3u8 / .m3u）。 */
    fun isPlaylist(path: String?): Boolean {
        // A null path becomes an empty string, which matches neither suffix, so null yields false.
        val p = path?.lowercase(Locale.ROOT).orEmpty()
        return p.endsWith(".m3u8") || p.endsWith(".m3u")
    }

    /**
     * 把 [text]（上游索引原文）里每处相对引用解析为绝对 URL。
     * [baseUrl] 是该索引自身的绝对 URL；无法解析为 URI 时原样返回 [text]。
     */
    fun rewrite(
        text: String,
        baseUrl: String,
    ): String {
        if (text.isEmpty()) return text
        val base = runCatching { URI(baseUrl) }.getOrNull() ?: return text
        // The quarter-length headroom is room for references that grow when made absolute.
        val sb = StringBuilder(text.length + text.length / 4)
        var first = true
        // A trailing newline in the text yields a final empty line here, so the output keeps it.
        // Trimming the carriage return turns CRLF input into LF output.
        text.lineSequence().forEach { raw ->
            val line = raw.trimEnd('\r')
            // The separator goes before every line except the first, so no newline is added at the
            // start.
            if (!first) sb.append('\n')
            first = false
            // When resolving fails, resolve returns the reference unchanged. For a base ending in
            // /live/index.m3u8, the line seg1.ts becomes the same path ending /live/seg1.ts.
            when {
                line.isBlank() -> sb.append(line)
                line.startsWith("#") -> sb.append(rewriteAttrs(line, base))
                else -> sb.append(resolve(base, line.trim()))
            }
        }
        return sb.toString()
    }

    /** 把一行注释里 `URI="…"` 的相对引用解析为绝对 URL。 */
    private fun rewriteAttrs(
        line: String,
        base: URI,
    ): String =
        uriAttr.replace(line) { m ->
            val value = m.groupValues[1]
            // Blank or absolute values keep the whole original match. Every URI attribute on the
            // line is handled, but only the double-quoted form.
            if (value.isBlank() || isAbsolute(value)) {
                m.value
            } else {
                "URI=\"${resolve(base, value)}\""
            }
        }

    /** 已是绝对 URL（http/https/data）不再改写；相对引用一律改写。 */
    internal fun isAbsolute(value: String): Boolean {
        val v = value
        return v.startsWith("http://", ignoreCase = true) ||
            v.startsWith("https://", ignoreCase = true) ||
            v.startsWith("data:", ignoreCase = true)
    }

    /** 相对引用按基址解析为绝对 URL 字符串；解析失败退回原值。 */
    internal fun resolve(
        base: URI,
        ref: String,
    ): String = if (isAbsolute(ref)) ref else runCatching { base.resolve(ref).toString() }.getOrDefault(ref)
}
