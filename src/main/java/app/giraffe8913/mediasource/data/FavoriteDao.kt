/*
 * Room queries over the favorites table. observe emits the whole list, newest first, and emits
 * again after changes, while all reads it once in the same order. insert replaces any row with the
 * same videoKey. Because videoKey is the primary key, count returns 0 or 1.
 */
package app.giraffe8913.mediasource.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FavoriteDao {
    @Query("SELECT * FROM favorites ORDER BY addedAtMillis DESC")
    fun observe(): Flow<List<FavoriteEntity>>

    @Query("SELECT * FROM favorites ORDER BY addedAtMillis DESC")
    suspend fun all(): List<FavoriteEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: FavoriteEntity)

    @Query("DELETE FROM favorites WHERE videoKey = :videoKey")
    suspend fun delete(videoKey: String)

    @Query("SELECT COUNT(*) FROM favorites WHERE videoKey = :videoKey")
    suspend fun count(videoKey: String): Int
}
