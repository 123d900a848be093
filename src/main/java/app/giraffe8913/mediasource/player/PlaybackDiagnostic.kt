/*
 * Formats one diagnostic line for an upstream non-2xx response, holding status, authority, hop,
 * kind and an optional retry note, and sorts request paths into manifest, segment or other by
 * their file extension.
 */
package app.giraffe8913.mediasource.player

import java.util.Locale

/**
 * 把上游非 2xx 的 HTTP 状态格式化为诊断文案。
 *
 * 只记录状态码、主机与端口、跳数和资源种类，不含路径/查询。
 * 纯逻辑、零 Android 依赖。
 */
object PlaybackDiagnostic {
    /** 行首标签固定。 */
    private const val PREFIX = "HTTP_STATUS "

    /** 资源种类。 */
    const val KIND_MANIFEST = "manifest"
    const val KIND_SEGMENT = "segment"

    /**
     * 上游返回非 2xx 时的诊断行。
     *
     * @param status 上游状态码。
     * @param host 上游主机。
     * @param port 上游端口；非默认（443）时一并写出。
     * @param hop 跳数。
     * @param retriedWithoutHeaders 本请求是否用「不带适配器头」再试过一次。
     * @param kind 资源种类（[KIND_MANIFEST] / [KIND_SEGMENT]）。
     */
    fun http(
        status: Int,
        host: String,
        port: Int,
        hop: Int,
        retriedWithoutHeaders: Boolean,
        kind: String,
    ): String =
        buildString {
            // PlaybackErrorMapper looks for "HTTP_STATUS 403" or "HTTP_STATUS 401" in error text,
            // so the prefix and the status must stay next to each other.
            append(PREFIX).append(status)
            // defaultPort returns 443 for every host, so only a positive port other than 443 is
            // written. For example, port 8443 gives host:8443, while port 0 or 443 gives the host
            // alone.
            val authority = if (port > 0 && port != defaultPort(host)) "$host:$port" else host
            append(" · host=").append(authority)
            append(" · hop=").append(hop)
            append(" · kind=").append(kind)
            if (retriedWithoutHeaders) append(" · 已去掉适配器头重试")
        }

    /** 由 URI 形态分类（诊断用，非路由）。 */
    fun kindOf(path: String?): String {
        // A null path becomes an empty string and is classified as "other". Only the suffix is
        // checked, so a query string after the extension also gives "other".
        val p = path?.lowercase(Locale.ROOT).orEmpty()
        return when {
            p.endsWith(".m3u8") || p.endsWith(".m3u") || p.endsWith(".mpd") -> KIND_MANIFEST
            p.endsWith(".ts") ||
                p.endsWith(".m4s") ||
                p.endsWith(".mp4") ||
                p.endsWith(".aac") -> KIND_SEGMENT
            else -> "other"
        }
    }

    /** 默认端口一律按 443 计。 */
    private fun defaultPort(host: String): Int = 443
}
