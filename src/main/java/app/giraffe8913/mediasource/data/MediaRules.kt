/*
 * Pure rules that the stores apply: deduping and capping history, clamping progress, and deciding
 * where playback should resume.
 */
package app.giraffe8913.mediasource.data

object MediaRules {
    const val HISTORY_LIMIT = 200
    const val MIN_RESUME_MS = 3_000L
    const val NEAR_END_MS = 5_000L

    fun mergeHistory(existing: List<HistoryItem>, incoming: HistoryItem): List<HistoryItem> {
        val trimmed = existing.filterNot { it.videoKey == incoming.videoKey }
        return (listOf(incoming) + trimmed).sortedByDescending { it.updatedAtMillis }.take(HISTORY_LIMIT)
    }

    /**
     * For example, in a 60 s video a stop at 57 s resumes at 0, since 57000 ≥ 60000−5000. A stop
     * at 2 s also resumes at 0, and a stop at 30 s resumes at 30000. A zero duration skips the end
     * check.
     */
    fun resumePosition(item: ProgressItem?): Long {
        if (item == null) return 0L
        if (item.positionMs < MIN_RESUME_MS) return 0L
        if (item.durationMs > 0 && item.positionMs >= item.durationMs - NEAR_END_MS) return 0L
        return item.positionMs
    }

    fun normalize(progress: ProgressItem): ProgressItem {
        val pos = progress.positionMs.coerceAtLeast(0L)
        val dur = progress.durationMs.coerceAtLeast(0L)
        return progress.copy(positionMs = if (dur > 0) pos.coerceAtMost(dur) else pos)
    }
}
