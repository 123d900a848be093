/*
 * Room row for one favorite video, keyed by videoKey. addedAtMillis sets the newest-first order
 * used by the DAO.
 */
package app.giraffe8913.mediasource.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "favorites")
data class FavoriteEntity(
    @PrimaryKey val videoKey: String,
    val sourceId: String,
    val title: String,
    val cover: String?,
    val addedAtMillis: Long,
)
