/*
 * Stores viewing history through the DAO and maps each row to HistoryItem for both the live flow
 * and one-shot reads.
 */
package app.giraffe8913.mediasource.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class RoomHistoryStore(private val dao: HistoryDao) : HistoryStore {
    override val history: Flow<List<HistoryItem>> =
        dao.observe().map { rows -> rows.map { it.toItem() } }

    override suspend fun all(): List<HistoryItem> = dao.all().map { it.toItem() }

    override suspend fun record(item: HistoryItem) {
        dao.upsert(item.toEntity())
        // Runs after every upsert with HISTORY_LIMIT as its argument, so trimming follows each new
        // record.
        dao.trim(MediaRules.HISTORY_LIMIT)
    }

    override suspend fun clear() {
        dao.clear()
    }
}
