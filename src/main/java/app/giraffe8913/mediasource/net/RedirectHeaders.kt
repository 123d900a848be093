/*
 * Chooses which request headers go with each redirect hop. forHop drops a wider credential set
 * than playback uses when sameOrigin reports that the two UrlOrigin values differ. stripHost
 * removes any Host header. Results are LinkedHashMaps that keep input order, except that a
 * same-origin forHop returns its input as is.
 */
package app.giraffe8913.mediasource.net

import java.util.LinkedHashMap

/**
 * Cross-origin redirect header policy.
 *
 * When a hop redirects to a *different origin*, credential-bearing headers must
 * not follow the request.
 */
object RedirectHeaders {

    /** Headers that must NOT be forwarded to a different origin. */
    val CREDENTIAL_HEADERS: Set<String> = setOf(
        "cookie",
        "cookie2",
        "authorization",
        "proxy-authorization",
        "x-api-key",
        "x-auth-token",
        "x-csrf-token",
    )

    /**
     * Strip [CREDENTIAL_HEADERS] when the hop leaves [from]'s origin. Same-origin
     * hops forward headers unchanged. Header names are matched case-insensitively;
     * surviving headers keep their original value.
     */
    fun forHop(
        headers: Map<String, String>,
        from: UrlOrigin,
        to: UrlOrigin,
    ): Map<String, String> {
        // A same-origin hop returns the caller's map instance unchanged.
        if (from.sameOrigin(to)) return headers
        val out = LinkedHashMap<String, String>(headers.size)
        for ((name, value) in headers) {
            // Example: a hop to another origin with {Authorization, X-Api-Key, Accept} keeps only
            // {Accept}.
            if (name.lowercase() !in CREDENTIAL_HEADERS) out[name] = value
        }
        return out
    }

    /**
     * Drop any caller-supplied `Host` header, matched case-insensitively.
     */
    fun stripHost(headers: Map<String, String>): Map<String, String> {
        // Unlike forHop, this always builds a new map, even with no Host header present. "Host"
        // and "HOST" are both dropped.
        val out = LinkedHashMap<String, String>()
        for ((name, value) in headers) {
            if (name.lowercase() != "host") out[name] = value
        }
        return out
    }

}
