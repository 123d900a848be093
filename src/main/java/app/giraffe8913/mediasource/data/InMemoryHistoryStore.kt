/*
 * Keeps watch history in memory. Each record merges the new item into the current list and stores
 * the result in a state flow, and the history flow re-emits every new list to its collectors.
 */
package app.giraffe8913.mediasource.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

class InMemoryHistoryStore : HistoryStore {
    private val state = MutableStateFlow<List<HistoryItem>>(emptyList())
    override val history: Flow<List<HistoryItem>> = state.map { it }
    override suspend fun all(): List<HistoryItem> = state.value
    /**
     * The merge keeps one entry per videoKey, sorts newest first and keeps at most 200 entries.
     */
    override suspend fun record(item: HistoryItem) { state.value = MediaRules.mergeHistory(state.value, item) }
    override suspend fun clear() { state.value = emptyList() }
}
