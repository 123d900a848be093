/*
 * Room queries over the network_grants table that list, count and upsert grants, and delete them
 * either by full key or for one adapter.
 */
package app.giraffe8913.mediasource.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface NetworkGrantDao {
    @Query("SELECT * FROM network_grants") suspend fun all(): List<NetworkGrantEntity>

    @Query("SELECT COUNT(*) FROM network_grants")
    suspend fun count(): Int

    /**
     * REPLACE makes this an upsert, so a grant with the same adapterId, host, port and ip
     * overwrites the old row, for example to set confirmed.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: NetworkGrantEntity)

    @Query("DELETE FROM network_grants WHERE adapterId = :adapterId AND host = :host AND port = :port AND ip = :ip")
    suspend fun delete(adapterId: String, host: String, port: Int, ip: String)

    @Query("DELETE FROM network_grants WHERE adapterId = :adapterId")
    suspend fun deleteAllFor(adapterId: String)
}
