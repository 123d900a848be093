/*
 * Room access to the progress table, all suspending: upsert inserts or updates an entity, find
 * returns one videoKey's row or null, and clear deletes every row.
 */
package app.giraffe8913.mediasource.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface ProgressDao {
    @Upsert suspend fun upsert(entity: ProgressEntity)
    @Query("SELECT * FROM progress WHERE videoKey = :videoKey")
    suspend fun find(videoKey: String): ProgressEntity?
    @Query("SELECT * FROM progress")
    suspend fun all(): List<ProgressEntity>
    @Query("DELETE FROM progress")
    suspend fun clear()
}
