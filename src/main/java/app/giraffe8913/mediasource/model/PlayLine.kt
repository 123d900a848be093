/*
 * Groups one named playback line's episodes with an availability flag and an optional note.
 */
package app.giraffe8913.mediasource.model

data class PlayLine(
    val lineIndex: Int,
    val lineName: String,
    val episodes: List<Episode>,
    val playable: Boolean = true,
    val note: String? = null,
)
