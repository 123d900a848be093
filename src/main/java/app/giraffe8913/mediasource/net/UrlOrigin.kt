/*
 * Groups a URL's scheme, host and port so that data-class equality compares whole origins.
 */
package app.giraffe8913.mediasource.net

/**
 * Scheme, host and port of a URL, compared as one unit for origin isolation.
 */
data class UrlOrigin(val scheme: String, val host: String, val port: Int) {
    companion object {
        fun of(url: AbsoluteUrl) = UrlOrigin(url.scheme, url.host, url.port)
    }
}

/** Same scheme, host and port. */
fun UrlOrigin.sameOrigin(other: UrlOrigin): Boolean = this == other
