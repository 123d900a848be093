/*
 * Filters the headers sent for playback, removing cookie and authorization headers when the play
 * is cross-origin and leaving same-origin maps untouched. The caller decides crossOrigin, and this
 * object only filters.
 */
package app.giraffe8913.mediasource.net

import java.util.LinkedHashMap

/**
 * Cross-origin header-stripping policy for playback.
 *
 * For a cross-origin play, sensitive headers are stripped. When same-origin the
 * headers ride as-is.
 */
object PlayHeaderPolicy {

    /** Headers that must never be forwarded across an origin boundary. */
    val SENSITIVE_HEADERS: Set<String> = setOf(
        "cookie",
        "authorization",
        "proxy-authorization",
    )

    /**
     * Strip sensitive headers for a cross-origin play; for a same-origin play the
     * headers are returned verbatim. Header names are matched case-insensitively;
     * surviving headers keep their original value.
     */
    fun sanitize(headers: Map<String, String>, crossOrigin: Boolean): Map<String, String> {
        // Same-origin returns the caller's own map instance, not a copy.
        if (!crossOrigin) return headers
        val out = LinkedHashMap<String, String>(headers.size)
        for ((name, value) in headers) {
            // Lower-casing lets "Cookie" or "AUTHORIZATION" match. Example: {Cookie, Range}
            // cross-origin becomes {Range}, in the original order.
            if (name.lowercase() !in SENSITIVE_HEADERS) out[name] = value
        }
        return out
    }
}
