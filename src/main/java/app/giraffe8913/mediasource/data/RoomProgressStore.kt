/*
 * Implements ProgressStore on a Room ProgressDao, converting between ProgressItem and
 * ProgressEntity with the shared mapping functions.
 */
package app.giraffe8913.mediasource.data

/** 基于 Room 的续播进度存储。 */
class RoomProgressStore(private val dao: ProgressDao) : ProgressStore {

    override suspend fun put(item: ProgressItem) {
        // Items are normalized by MediaRules before saving, so get returns the normalized form
        // rather than the original argument.
        dao.upsert(MediaRules.normalize(item).toEntity())
    }

    override suspend fun get(videoKey: String): ProgressItem? = dao.find(videoKey)?.toItem()

    /** 全部进度条目。 */
    override suspend fun all(): List<ProgressItem> = dao.all().map { it.toItem() }

    override suspend fun clear() {
        dao.clear()
    }
}
