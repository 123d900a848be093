/*
 * Exposes playback history to callers as HistoryItem values: a live stream, a one-off snapshot,
 * recording watch progress, and clearing.
 */
package app.giraffe8913.mediasource.data

import kotlinx.coroutines.flow.Flow

interface HistoryStore {
    /** 实时历史列表流，组件 collectAsState 后即自动响应变更。 */
    val history: Flow<List<HistoryItem>>

    /** 一次性拉取历史快照。 */
    suspend fun all(): List<HistoryItem>

    /**
     * 记录一次观看进度。
     */
    suspend fun record(item: HistoryItem)

    suspend fun clear()
}
