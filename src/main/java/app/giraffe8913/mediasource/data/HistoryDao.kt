/*
 * Storage-level access to playback history as HistoryEntity rows: a live list stream, full
 * snapshots, single upserts, clearing, counting and trimming to a limit.
 */
package app.giraffe8913.mediasource.data

import kotlinx.coroutines.flow.Flow

interface HistoryDao {

    fun observe(): Flow<List<HistoryEntity>>

    /** 返回全量历史快照 */
    suspend fun all(): List<HistoryEntity>

    /**
     * 写入/覆盖单条记录。
     */
    suspend fun upsert(entity: HistoryEntity)

    suspend fun clear()

    /** 历史记录条数 */
    suspend fun count(): Int

    /**
     * 删除多余记录，仅保留 [limit] 条；返回删除的条数。
     */
    suspend fun trim(limit: Int): Int
}
