/*
 * Holds one playback-history record with the same fields as HistoryEntity; by default a new entry
 * starts at line index 0 and episode 1.
 */
package app.giraffe8913.mediasource.data

data class HistoryItem(
    val videoKey: String,
    val sourceId: String,
    val title: String,
    val cover: String? = null,
    val lineIndex: Int = 0,
    val episodeIndex: Int = 1,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val updatedAtMillis: Long = 0L,
)
