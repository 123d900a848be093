/*
 * Turns user-supplied base URLs and allow-list entries into lowercased host and port values using
 * string checks alone. parseBaseUrl and parseAllowEntry each take the port from after a bracketed
 * IPv6 literal or after the last colon, fill in a default port when none is given, and then pass
 * the host to isValidHost. Every failure returns an Outcome.Err built by err, with the reason in
 * the message prefix.
 */
package app.giraffe8913.mediasource.security

import app.giraffe8913.mediasource.model.ErrorCode
import app.giraffe8913.mediasource.model.Outcome

/**
 * 主机/URL 的语法解析 —— 纯字符串、纯 JVM，不做 DNS。
 *
 * 默认端口：仅 http→80、https→443。
 */
object HostSyntax {
    fun defaultPort(scheme: String): Int = if (scheme.lowercase() == "https") 443 else 80

    /** 解析后的 base URL（不含 query/fragment/userinfo）。*/
    data class BaseUrl(
        val scheme: String,
        val host: String,
        val port: Int,
        val path: String,
    )

    /** 解析 [raw] 为 BaseUrl；语法非法 / 含 userinfo / query / fragment → Err。*/
    fun parseBaseUrl(raw: String): Outcome<BaseUrl> {
        val s = raw.trim()
        val scheme = when {
            s.startsWith("https://", ignoreCase = true) -> "https"
            s.startsWith("http://", ignoreCase = true) -> "http"
            else -> return err("URL_INVALID: scheme must be http or https")
        }
        val afterScheme = s.substringAfter("://")
        if (afterScheme.isEmpty()) return err("URL_INVALID: empty after scheme")
        /**
         * These checks scan the whole remainder, so an '@', '?' or '#' anywhere, even in the path,
         * rejects the URL.
         */
        if (afterScheme.contains('@')) return err("URL_USERINFO: userinfo is not allowed")
        if (afterScheme.contains('?')) return err("URL_HAS_QUERY: query belongs to endpoint params")
        if (afterScheme.contains('#')) return err("URL_HAS_FRAGMENT: fragment is not allowed")

        val authority = afterScheme.substringBefore('/')
        val path = afterScheme.substringAfter('/', "")
        if (authority.isEmpty()) return err("URL_INVALID: empty host")

        val (host, port) = if (authority.startsWith("[")) {
            // [ipv6]:port 或 [ipv6]
            val end = authority.indexOf(']')
            if (end < 0) return err("URL_INVALID: unterminated IPv6 literal")
            val h = authority.substring(1, end)
            val rest = authority.substring(end + 1)
            // A port that is not a number or lies outside 1..65535, such as ":0" or ":abc",
            // returns an error rather than falling back to the default.
            val p = if (rest.startsWith(":")) rest.substring(1).toIntOrNull()?.takeIf { it in 1..65535 }
                ?: return err("URL_INVALID: bad port") else defaultPort(scheme)
            h to p
        } else {
            // The last colon splits host from port, so "example.com:8443" gives host "example.com"
            // and port 8443, while an empty port after the colon fails toIntOrNull.
            val colon = authority.lastIndexOf(':')
            if (colon >= 0) {
                val h = authority.substring(0, colon)
                val p = authority.substring(colon + 1).toIntOrNull()?.takeIf { it in 1..65535 }
                    ?: return err("URL_INVALID: bad port")
                h to p
            } else {
                authority to defaultPort(scheme)
            }
        }
        if (!isValidHost(host)) return err("URL_INVALID: bad host '$host'")
        return Outcome.Ok(BaseUrl(scheme, host.lowercase(), port, path))
    }

    /** 主机是 IP 字面量或合法 A-label 主机名。*/
    fun isValidHost(host: String): Boolean {
        // A host longer than 253 characters, or one with any non-ASCII character, is rejected, so
        // internationalised names must arrive already in A-label form.
        if (host.isEmpty() || host.length > 253) return false
        if (host.any { it.code > 0x7F }) return false // 要求 A-label（ASCII）
        val h = host.lowercase()
        if (h.startsWith("[") && h.endsWith("]")) {
            return IpAddress.isIpLiteral(h.substring(1, h.length - 1))
        }
        if (IpAddress.isIpLiteral(h)) return true
        // A name that is not an IP literal must use only digits, lowercase letters, '-' and '.',
        // with no '-' or '.' at the very start or end and no "..", so "a..b" and "-a.com" both
        // fail.
        if (h.startsWith("-") || h.endsWith("-")) return false
        if (h.startsWith(".") || h.endsWith(".")) return false
        if (h.contains("..")) return false
        return h.all { it.isDigit() || it in 'a'..'z' || it == '-' || it == '.' }
    }

    /**
     * 解析一条 allow 条目：`host` 或 `host:port`。端口缺省用 [defaultPort]。
     * 拒绝 wildcard、非 ASCII 主机、非法端口与非法主机。
     */
    fun parseAllowEntry(raw: String, defaultPort: Int): Outcome<AllowTarget> {
        val s = raw.trim()
        if (s.isEmpty()) return err("HOST_INVALID: empty entry")
        if (s.contains('*')) return err("HOST_WILDCARD_UNSUPPORTED: wildcard is not allowed")
        if (s.any { it.code > 0x7F }) return err("HOST_IDN_UNSUPPORTED: only ASCII host names are accepted")

        val (host, port) = if (s.startsWith("[")) {
            val end = s.indexOf(']')
            if (end < 0) return err("HOST_INVALID: unterminated IPv6 literal")
            val h = s.substring(1, end)
            val rest = s.substring(end + 1)
            val p = if (rest.startsWith(":")) rest.substring(1).toIntOrNull()?.takeIf { it in 1..65535 }
                ?: return err("HOST_PORT_INVALID: bad port") else defaultPort
            h to p
        } else {
            val colon = s.lastIndexOf(':')
            if (colon >= 0) {
                val h = s.substring(0, colon)
                val ps = s.substring(colon + 1)
                // Unlike parseBaseUrl, a trailing colon with no digits gets its own empty-port
                // error: "example.com:" fails here, while "example.com" takes the caller's
                // defaultPort.
                val p = if (ps.isEmpty()) return err("HOST_PORT_INVALID: empty port")
                    else ps.toIntOrNull()?.takeIf { it in 1..65535 }
                        ?: return err("HOST_PORT_INVALID: bad port '$ps'")
                h to p
            } else {
                s to defaultPort
            }
        }
        if (!isValidHost(host)) return err("HOST_INVALID: bad host '$host'")
        return Outcome.Ok(AllowTarget(host.lowercase(), port))
    }

    /**
     * Every syntax failure shares ErrorCode.INVALID_REQUEST, so cases differ only by message
     * prefix such as URL_HAS_QUERY.
     */
    private fun <T> err(message: String): Outcome<T> =
        Outcome.Err(ErrorCode.INVALID_REQUEST, message)
}
