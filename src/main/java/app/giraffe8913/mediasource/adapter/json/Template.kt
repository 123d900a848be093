package app.giraffe8913.mediasource.adapter.json

import app.giraffe8913.mediasource.model.ErrorCode
import app.giraffe8913.mediasource.model.Outcome
import java.net.URLEncoder

/**
 * URL 模板渲染 / 变量扫描。
 *
 * 模板是字面文本 + `${变量名}`。变量名限 9 个已知键（[KNOWN_VARIABLES]），未知变量
 * 返回 [Outcome.Err]，error message 以 `TEMPLATE_UNKNOWN_VAR:` 开头。`${` 未闭合 → `TEMPLATE_UNCLOSED:`
 * 前缀。
 *
 * **转义按 [EscapeMode]**（调用方按位置选）：`QUERY` 用 [URLEncoder]（空格 → `%20`）。
 * `HEADER` 模式不转义变量值，对渲染结果拒绝 CR/LF（[render] 末尾兜底扫描，
 * 防 header 注入；message 以 `HEADER_INJECTION:` 开头）。
 */
internal object Template {

    private const val OPEN: String = "\${"

    /** 已知模板变量。 */
    val KNOWN_VARIABLES: Set<String> = setOf(
        "page", "pageSize", "categoryId", "keyword",
        "videoId", "cursor", "lineIndex", "episodeIndex", "episodeRef",
    )

    /**
     * 扫描出模板引用的全部变量名（去重、保序）。未闭合 `${` → `TEMPLATE_UNCLOSED:`。
     */
    fun scan(template: String): Outcome<Set<String>> {
        val out = LinkedHashSet<String>()
        var i = 0
        while (true) {
            val start = template.indexOf(OPEN, startIndex = i)
            if (start < 0) return Outcome.Ok(out)
            val end = template.indexOf('}', startIndex = start)
            if (end < 0) {
                return Outcome.Err(ErrorCode.INVALID_REQUEST, "TEMPLATE_UNCLOSED: $template")
            }
            out.add(template.substring(start + OPEN.length, end))
            i = end + 1
        }
    }

    /**
     * 渲染模板：替换 [values] 命中的变量（按 [mode] 转义、`toString()` 后）。
     * 未知变量 → `TEMPLATE_UNKNOWN_VAR:`；未闭合 → `TEMPLATE_UNCLOSED:`；
     * [EscapeMode.HEADER] 渲染结果含 CR/LF → `HEADER_INJECTION:`。
     * [values] 缺键的已知变量替换为空串。
     */
    fun render(
        template: String,
        values: Map<String, Any?>,
        mode: EscapeMode,
    ): Outcome<String> {
        val sb = StringBuilder()
        var i = 0
        while (i < template.length) {
            val start = template.indexOf(OPEN, startIndex = i)
            if (start < 0) {
                sb.append(template, i, template.length)
                break
            }
            sb.append(template, i, start)
            val end = template.indexOf('}', startIndex = start)
            if (end < 0) {
                return Outcome.Err(ErrorCode.INVALID_REQUEST, "TEMPLATE_UNCLOSED: $template")
            }
            val name = template.substring(start + OPEN.length, end)
            if (name !in KNOWN_VARIABLES) {
                return Outcome.Err(ErrorCode.INVALID_REQUEST, "TEMPLATE_UNKNOWN_VAR: $name")
            }
            val raw = values[name]?.toString() ?: ""
            sb.append(encode(raw, mode))
            i = end + 1
        }
        val out = sb.toString()
        if (mode == EscapeMode.HEADER && (out.contains('\r') || out.contains('\n'))) {
            return Outcome.Err(ErrorCode.INVALID_REQUEST, "HEADER_INJECTION: CR/LF is not allowed")
        }
        return Outcome.Ok(out)
    }

    /** 单值按 [mode] 转义。对外复用：UrlBuilder 处理 path 变量。 */
    fun encode(value: String, mode: EscapeMode): String = when (mode) {
        EscapeMode.RAW, EscapeMode.HEADER -> value
        EscapeMode.QUERY -> URLEncoder.encode(value, "UTF-8").replace("+", "%20")
        EscapeMode.PATH_SEGMENT -> encodePathSegment(value)
    }

    /** path 段转义：UTF-8 字节，RFC 3986 unreserved（ASCII 字母数字 `- . _ ~`）原样，其余 `%XX` 大写。 */
    private fun encodePathSegment(value: String): String {
        val sb = StringBuilder()
        for (byte in value.toByteArray(Charsets.UTF_8)) {
            val b = byte.toInt() and 0xFF
            val c = b.toChar()
            if (c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c == '-' || c == '.' || c == '_' || c == '~') {
                sb.append(c)
            } else {
                sb.append('%').append(HEX[b shr 4]).append(HEX[b and 0x0F])
            }
        }
        return sb.toString()
    }

    private val HEX = "0123456789ABCDEF".toCharArray()
}
