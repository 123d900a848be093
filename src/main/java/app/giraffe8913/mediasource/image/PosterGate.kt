/*
 * Parses poster URLs and redirect targets into OkHttp HttpUrl values, admitting only http and
 * https, and extracts the IP binding from an allow decision.
 */
package app.giraffe8913.mediasource.image

import app.giraffe8913.mediasource.security.HostDecision
import app.giraffe8913.mediasource.security.IpBinding
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Policy helpers for the poster fetch pipeline:
 *
 * - scheme restriction to HTTP/HTTPS at parse and redirect-resolve time,
 * - a typed binding accessor over [HostDecision.Allow].
 */
object PosterGate {

    /** A poster URL that may be loaded: a parseable http/https `HttpUrl`. */
    fun parseUrl(raw: String?): HttpUrl? {
        // Null, empty or whitespace-only input returns null before any parsing.
        val trimmed = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val url = trimmed.toHttpUrlOrNull() ?: return null
        return url.takeIf { it.scheme == "http" || it.scheme == "https" }
    }

    /**
     * Resolves a redirect `Location` against [base] to an absolute
     * http/https URL, or null when the hop cannot be followed (missing,
     * malformed, or a non-HTTP scheme such as `javascript:`/`data:`).
     * This only resolves, it does not authorize.
     */
    fun resolveRedirect(base: HttpUrl, location: String?): HttpUrl? {
        val loc = location?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // A relative location such as ../b.jpg resolves against base's path; unparseable text or a
        // thrown error yields null.
        val resolved = runCatching { base.resolve(loc) }.getOrNull() ?: return null
        // Checking the scheme again after resolution stops an absolute Location from switching the
        // hop to another scheme.
        return resolved.takeIf { it.scheme == "http" || it.scheme == "https" }
    }

    /** The (ip, port) binding of an [HostDecision.Allow]; null for denials. */
    fun bindingOf(decision: HostDecision?): IpBinding? =
        (decision as? HostDecision.Allow)?.binding
}
