/*
 * Holds the checked URL, forwarded headers and start offset for playback.
 */
package app.giraffe8913.mediasource.player

data class PlaybackTarget(
    val url: String,
    val headers: Map<String, String>,
    val startPositionMs: Long = 0,
)
