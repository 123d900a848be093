/*
 * Serves favorites from the DAO, mapping each row to FavoriteItem for both the live flow and
 * one-shot reads; presence is decided by a key count above zero.
 */
package app.giraffe8913.mediasource.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class RoomFavoriteStore(private val dao: FavoriteDao) : FavoriteStore {
    override val favorites: Flow<List<FavoriteItem>> =
        dao.observe().map { rows -> rows.map { it.toItem() } }

    override suspend fun all(): List<FavoriteItem> = dao.all().map { it.toItem() }

    override suspend fun isFavorite(videoKey: String): Boolean = dao.count(videoKey) > 0

    /**
     * Returns the new state: deletes and yields false when the key exists, otherwise inserts and
     * yields true.
     */
    override suspend fun toggle(item: FavoriteItem): Boolean {
        return if (dao.count(item.videoKey) > 0) {
            dao.delete(item.videoKey)
            false
        } else {
            dao.insert(item.toEntity())
            true
        }
    }
}
