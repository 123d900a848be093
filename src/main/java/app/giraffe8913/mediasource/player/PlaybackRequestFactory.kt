/*
 * Turns a PlaySource into an Outcome: build runs its URL checks in a fixed order and returns the
 * first error it meets. If all checks pass, it filters the headers and wraps a PlaybackTarget in
 * Outcome.Ok. The object holds no state besides the constant drop list.
 */
package app.giraffe8913.mediasource.player

import app.giraffe8913.mediasource.model.ErrorCode
import app.giraffe8913.mediasource.model.Outcome
import app.giraffe8913.mediasource.model.PlaySource
import java.util.LinkedHashMap

/**
 * Normalizes and validates a [PlaySource] into a [PlaybackTarget].
 *
 * Only http/https URLs without CR, LF or NUL characters are accepted. Headers with
 * blank names, names from [DROPPED_HEADERS], or values containing CR/LF are not
 * forwarded. Negative start positions are clamped to 0.
 */
object PlaybackRequestFactory {

    /** Lower-cased header names that must NOT be forwarded. */
    private val DROPPED_HEADERS: Set<String> = setOf(
        "host", "content-length", "content-encoding", "transfer-encoding",
        "connection", "keep-alive", "proxy-connection", "upgrade", "te", "trailer",
        "expect", "range", "if-range",
    )

    fun build(source: PlaySource, startPositionMs: Long = 0): Outcome<PlaybackTarget> {
        val rawUrl = source.url.trim()
        if (rawUrl.isEmpty()) {
            return Outcome.Err(ErrorCode.INVALID_REQUEST, "PLAY_URL_EMPTY")
        }
        val scheme = rawUrl.lowercase()
        if (!scheme.startsWith("http://") && !scheme.startsWith("https://")) {
            return Outcome.Err(ErrorCode.PLAYBACK_UNSUPPORTED, "PLAY_URL_SCHEME: only http/https")
        }
        if (rawUrl.any { it == '\r' || it == '\n' || it == '\u0000' }) {
            return Outcome.Err(ErrorCode.INVALID_REQUEST, "PLAY_URL_CONTROL_CHARS")
        }
        // Keeps the source order; keys that are equal after trimming collapse into one entry at
        // the first position, holding the later value.
        val headers = LinkedHashMap<String, String>(source.headers.size)
        for ((name, value) in source.headers) {
            val key = name.trim()
            if (key.isEmpty()) continue
            // The lowercased key is used only for the lookup; the forwarded key keeps its original
            // case.
            if (key.lowercase() in DROPPED_HEADERS) continue
            // Headers whose values contain CR/LF are skipped to prevent header injection
            if (value.any { it == '\r' || it == '\n' }) continue
            headers[key] = value
        }
        // A start of -500 becomes 0; positive values pass unchanged.
        return Outcome.Ok(
            PlaybackTarget(url = rawUrl, headers = headers, startPositionMs = startPositionMs.coerceAtLeast(0)),
        )
    }
}
