/*
 * Storage-level access to playback history as HistoryEntity rows: a live list stream, full
 * snapshots, single upserts, clearing, counting and trimming to a limit.
 */
package app.giraffe8913.mediasource.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface HistoryDao {

    @Query("SELECT * FROM history ORDER BY updatedAtMillis DESC")
    fun observe(): Flow<List<HistoryEntity>>

    /** 返回全量历史快照 */
    @Query("SELECT * FROM history ORDER BY updatedAtMillis DESC")
    suspend fun all(): List<HistoryEntity>

    /**
     * 写入/覆盖单条记录。
     */
    @Upsert
    suspend fun upsert(entity: HistoryEntity)

    @Query("DELETE FROM history")
    suspend fun clear()

    /** 历史记录条数 */
    @Query("SELECT COUNT(*) FROM history")
    suspend fun count(): Int

    /**
     * 删除多余记录，仅保留 [limit] 条；返回删除的条数。
     */
    @Query(
        "DELETE FROM history WHERE videoKey NOT IN " +
            "(SELECT videoKey FROM history ORDER BY updatedAtMillis DESC LIMIT :limit)",
    )
    suspend fun trim(limit: Int): Int
}
