/*
 * Has the same fields as ProgressEntity but with defaults, so only videoKey is required;
 * episodeIndex defaults to 1, not 0.
 */
package app.giraffe8913.mediasource.data

data class ProgressItem(
    val videoKey: String,
    val lineIndex: Int = 0,
    val episodeIndex: Int = 1,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val updatedAtMillis: Long = 0L
)
