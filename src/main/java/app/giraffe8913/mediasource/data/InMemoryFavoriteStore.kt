/*
 * Keeps favorites as a single immutable list inside a MutableStateFlow; toggle swaps in a new
 * list, which the favorites flow then re-emits.
 */
package app.giraffe8913.mediasource.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

/**
 * 内存版收藏仓库：数据只保存在进程内，进程结束即丢失。
 */
class InMemoryFavoriteStore : FavoriteStore {

    private val state = MutableStateFlow<List<FavoriteItem>>(emptyList())

    override val favorites: Flow<List<FavoriteItem>> = state.map { it }

    override suspend fun all(): List<FavoriteItem> = state.value

    override suspend fun isFavorite(videoKey: String): Boolean =
        state.value.any { it.videoKey == videoKey }

    override suspend fun toggle(item: FavoriteItem): Boolean {
        val current = state.value
        val exists = current.any { it.videoKey == item.videoKey }
        state.value = if (exists) {
            current.filterNot { it.videoKey == item.videoKey }
        } else {
            // New favorites are put at the front, so the list runs newest-first in toggle order.
            listOf(item) + current
        }
        // The result is the state after toggling: true after adding, false after removing.
        return !exists
    }
}
