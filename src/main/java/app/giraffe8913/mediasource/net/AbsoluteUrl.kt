/*
 * Holds a URL split into parts and rebuilds it: origin takes scheme, host and port, and href puts
 * the string back together.
 */
package app.giraffe8913.mediasource.net

import app.giraffe8913.mediasource.security.HostSyntax

/**
 * 绝对 URL 的分解。
 */
data class AbsoluteUrl(
    val scheme: String,
    val host: String,         // IPv6 不含括号
    val port: Int,
    val path: String,
    val query: String?,
) {
    val origin: UrlOrigin get() = UrlOrigin(scheme, host, port)

    /** 重建为绝对 URL 字符串（默认端口省略；IPv6 重新加括号；空 path 取 "/"）。 */
    val href: String
        get() = buildString {
            append(scheme).append("://")
            // A colon in host marks an IPv6 literal, which must be bracketed, e.g. ::1 becomes
            // [::1].
            if (host.contains(':')) append('[').append(host).append(']') else append(host)
            // The port is written only when it differs from the scheme default, e.g. https on port
            // 443 omits it.
            if (port != HostSyntax.defaultPort(scheme)) append(':').append(port)
            append(path.ifEmpty { "/" })
            if (!query.isNullOrEmpty()) append('?').append(query)
        }
}
