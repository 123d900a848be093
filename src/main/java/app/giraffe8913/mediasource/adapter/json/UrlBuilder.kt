package app.giraffe8913.mediasource.adapter.json

import app.giraffe8913.mediasource.model.ErrorCode
import app.giraffe8913.mediasource.model.Outcome
import app.giraffe8913.mediasource.model.errorOrNull
import app.giraffe8913.mediasource.model.valueOrThrow
import app.giraffe8913.mediasource.net.AbsoluteUrl
import app.giraffe8913.mediasource.net.StaticHostGuard

/**
 * URL 构建：[baseUrl] + [EndpointSpec.path] 模板 + [EndpointSpec.params]
 * → [AbsoluteUrl]。
 *
 * 契约：
 * - `baseUrl` 经 [StaticHostGuard.parseAbsolute] 解析，失败原样返回其错误。
 * - `path` 模板中的 `?` / `#` 直接拒绝。
 * - `path` 模板变量按 [EscapeMode.PATH_SEGMENT] 转义。
 */
internal object UrlBuilder {

    /**
     * 构建请求 URL。[values] 供 `path` 模板变量替换与 [ParamAssembler] 取参。
     */
    fun build(
        baseUrl: String,
        endpoint: EndpointSpec,
        values: Map<String, Any?>,
    ): Outcome<AbsoluteUrl> {
        val parsedBase = StaticHostGuard.parseAbsolute(baseUrl)
        parsedBase.errorOrNull()?.let { return it }
        val renderedPath = renderPath(endpoint.path, values)
        renderedPath.errorOrNull()?.let { return it }
        val assembled = ParamAssembler.assemble(endpoint.params, values)
        assembled.errorOrNull()?.let { return it }
        val base = parsedBase.valueOrThrow()
        return Outcome.Ok(
            AbsoluteUrl(
                scheme = base.scheme,
                host = base.host,
                port = base.port,
                path = joinPaths(base.path, renderedPath.valueOrThrow()),
                query = buildQuery(base.query, assembled.valueOrThrow()),
            ),
        )
    }

    /** `${path_var}` 按 PATH_SEGMENT 转义替换；`?`/`#` 拒绝；字面量原样保留。 */
    private fun renderPath(path: String, values: Map<String, Any?>): Outcome<String> {
        if (path.isEmpty()) return Outcome.Ok("")
        val sb = StringBuilder(path.length + 16)
        var i = 0
        while (i < path.length) {
            val c = path[i]
            if (c == '?' || c == '#') {
                // query/fragment 写进 path 模板是错用（参数走 params）。
                return Outcome.Err(ErrorCode.INVALID_REQUEST, "PATH_INVALID: '$c' is not allowed in endpoint path")
            }
            if (c == '$' && i + 1 < path.length && path[i + 1] == '{') {
                val end = path.indexOf('}', startIndex = i)
                if (end < 0) return Outcome.Err(ErrorCode.INVALID_REQUEST, "TEMPLATE_UNCLOSED: $path")
                val name = path.substring(i + 2, end)
                if (name !in Template.KNOWN_VARIABLES) {
                    return Outcome.Err(ErrorCode.INVALID_REQUEST, "TEMPLATE_UNKNOWN_VAR: $name")
                }
                val raw = values[name]?.toString() ?: ""
                sb.append(Template.encode(raw, EscapeMode.PATH_SEGMENT))
                i = end + 1
                continue
            }
            sb.append(c) // 字面量
            i++
        }
        return Outcome.Ok(sb.toString())
    }

    /** 拼 baseUrl path 前缀（如 `/api`）与 endpoint 渲染 path，中间只留一个 `/`。 */
    private fun joinPaths(basePrefix: String, renderedPath: String): String {
        val prefix = basePrefix.trimEnd('/')
        val ep = renderedPath.trimStart('/')
        val joined = when {
            ep.isEmpty() -> if (prefix.isEmpty()) "/" else prefix
            prefix.isEmpty() -> "/$ep"
            else -> "$prefix/$ep"
        }
        return joined
    }

    /** baseUrl 自带 query 在前，endpoint 参数在后追加为 `key=value`。 */
    private fun buildQuery(baseQuery: String?, params: Map<String, String>): String? {
        val parts = ArrayList<String>(params.size + 1)
        if (!baseQuery.isNullOrEmpty()) parts.add(baseQuery)
        for ((k, v) in params) parts.add("$k=$v")
        return if (parts.isEmpty()) null else parts.joinToString("&")
    }
}
