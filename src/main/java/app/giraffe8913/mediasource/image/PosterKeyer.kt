/*
 * Builds the Coil cache key for a PosterRequest, prefixed with poster and separated by '|'.
 */
package app.giraffe8913.mediasource.image

import coil.key.Keyer
import coil.request.Options

/**
 * Cache key for a [PosterRequest]: the adapterId and the trimmed URL.
 */
class PosterKeyer : Keyer<PosterRequest> {
    override fun key(data: PosterRequest, options: Options): String? {
        val url = data.url.trim()
        if (url.isEmpty()) return null // no key for an empty URL
        // Trimming lets URLs that differ only in outer whitespace share one key.
        return "poster|${data.adapterId}|$url"
    }
}
