/*
 * Parses a raw string into an AbsoluteUrl by splitting off an explicit http or https scheme, then
 * the authority, path and query. Userinfo, fragments, bad ports and hosts that fail HostSyntax are
 * rejected with INVALID_REQUEST. The host is normalized before it is validated, so it is stored
 * lowercase, without brackets and without a trailing dot. checkAllowed matches that canonical host
 * and port against an allow list, so URLs should be parsed here before they are guarded.
 */
package app.giraffe8913.mediasource.net

import app.giraffe8913.mediasource.model.ErrorCode
import app.giraffe8913.mediasource.model.Outcome
import app.giraffe8913.mediasource.security.AllowTarget
import app.giraffe8913.mediasource.security.HostSyntax

/**
 * Hand-rolled absolute-URL parser for static targets.
 *
 * Accepts a strict subset: scheme http/https (explicit only), no userinfo, IPv6 literals only in
 * brackets, port 1..65535, no fragment. Hosts are normalized and checked with [HostSyntax]. The
 * guard is evaluated against this canonical form.
 */
object StaticHostGuard {

    private const val MAX_URL_LENGTH = 2048

    fun parseAbsolute(raw: String): Outcome<AbsoluteUrl> {
        val s = raw.trim()
        if (s.isEmpty()) return invalid("URL_INVALID: empty")
        if (s.length > MAX_URL_LENGTH) return invalid("URL_TOO_LONG: ${s.length}")
        // CR, LF and NUL anywhere in the trimmed text reject the URL; no other control character
        // is checked here.
        if (s.any { it == '\r' || it == '\n' || it == '\u0000' }) return invalid("URL_INVALID: control characters")

        val scheme: String
        val rest: String // authority + path + query + fragment
        when {
            s.startsWith("https://", true) -> { scheme = "https"; rest = s.substringAfter("://") }
            s.startsWith("http://", true) -> { scheme = "http"; rest = s.substringAfter("://") }
            else -> return invalid("URL_INVALID: scheme must be http or https")
        }
        if (rest.isEmpty()) return invalid("URL_INVALID: empty after scheme")

        // The authority ends at the first slash, question mark or hash, so a query or fragment
        // directly after the host is still split off.
        val pathStart = rest.indexOfFirst { it == '/' || it == '?' || it == '#' }
        val authority: String
        val tail: String
        if (pathStart < 0) {
            authority = rest; tail = ""
        } else {
            authority = rest.substring(0, pathStart); tail = rest.substring(pathStart)
        }
        if (authority.isEmpty()) return invalid("URL_INVALID: empty host")
        if (authority.contains('@')) return invalid("URL_USERINFO: userinfo is not allowed")

        val host: String
        val port: Int
        // The host is the text between the brackets; a colon right after the closing bracket
        // introduces the port, otherwise the scheme default from HostSyntax applies.
        if (authority.startsWith("[")) {
            val close = authority.indexOf(']')
            if (close < 0) return invalid("URL_INVALID: unterminated IPv6 literal")
            host = authority.substring(1, close)
            val afterBracket = authority.substring(close + 1)
            port = if (afterBracket.startsWith(":")) parsePort(afterBracket.substring(1)) ?: return invalid("URL_INVALID: bad port")
            else HostSyntax.defaultPort(scheme)
        } else {
            // The last colon separates the port, so example.com:8080 gives 8080, while a trailing
            // colon leaves an empty port string and fails.
            val colon = authority.lastIndexOf(':')
            if (colon >= 0) {
                host = authority.substring(0, colon)
                port = parsePort(authority.substring(colon + 1)) ?: return invalid("URL_INVALID: bad port")
            } else {
                host = authority
                port = HostSyntax.defaultPort(scheme)
            }
        }
        // For example, Example.COM. becomes example.com before validation, but the error message
        // shows the host as typed.
        val normalizedHost = normalizeHost(host)
        if (!HostSyntax.isValidHost(normalizedHost)) return invalid("URL_INVALID: bad host '$host'")

        // tail may be "", "/path", "?q", "#f", "/path?q#f"; fragments are rejected.
        if (tail.contains('#')) return invalid("URL_HAS_FRAGMENT: fragment is not allowed")
        val qIndex = tail.indexOf('?')
        val pathPart: String
        val queryPart: String?
        if (qIndex < 0) {
            pathPart = tail; queryPart = null
        } else {
            pathPart = tail.substring(0, qIndex); queryPart = tail.substring(qIndex + 1)
        }
        val finalPath = pathPart.ifEmpty { "/" }
        val finalQuery = queryPart?.takeIf { it.isNotEmpty() }
        val url = AbsoluteUrl(scheme = scheme, host = normalizedHost, port = port, path = finalPath, query = finalQuery)
        return Outcome.Ok(url)
    }

    /** Returns Ok if the URL satisfies the guard; otherwise a typed Err. */
    fun checkAllowed(url: AbsoluteUrl, allowed: List<AllowTarget>, strict: Boolean = true): Outcome<AbsoluteUrl> {
        if (!strict) return Outcome.Ok(url)
        // Hosts match only by exact string equality, so allow-list entries must already be in
        // normalized form. The scheme is not compared.
        val sameHost = allowed.filter { it.host == url.host }
        if (sameHost.isEmpty()) return Outcome.Err(ErrorCode.HOST_BLOCKED, "NOT_IN_ALLOWED_HOSTS: ${url.host}")
        // A listed host on an unlisted port gets its own message, though both failures carry
        // HOST_BLOCKED.
        if (sameHost.none { it.port == url.port }) return Outcome.Err(ErrorCode.HOST_BLOCKED, "HOST_PORT_NOT_ALLOWED: ${url.host}:${url.port}")
        return Outcome.Ok(url)
    }

    fun normalizeHost(raw: String): String =
        raw.trim().lowercase().removeSurrounding("[", "]").trimEnd('.')

    private fun parsePort(raw: String): Int? {
        // Non-numeric or empty text, values too large for Int, and 0 all give null, which the
        // callers report as a bad port.
        val p = raw.toIntOrNull() ?: return null
        return if (p in 1..65535) p else null
    }

    private fun invalid(message: String) = Outcome.Err(ErrorCode.INVALID_REQUEST, message)
}
