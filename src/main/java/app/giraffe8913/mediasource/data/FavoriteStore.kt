package app.giraffe8913.mediasource.data

import kotlinx.coroutines.flow.Flow

/**
 * 收藏仓库抽象：调用方只依赖 favorites/toggle 等接口，不关心具体实现。
 */
interface FavoriteStore {
    /**
     * 当前收藏列表的实时流，Composable 可通过 `collectAsState()` 绑定。
     */
    val favorites: Flow<List<FavoriteItem>>

    /** 当前收藏列表的一次性快照。 */
    suspend fun all(): List<FavoriteItem>

    /**
     * 按 videoKey 判断是否已收藏。
     */
    suspend fun isFavorite(videoKey: String): Boolean

    /**
     * 切换收藏状态——若已存在则移除，不存在则添加；返回切换后的最终状态（true=已收藏）。
     */
    suspend fun toggle(item: FavoriteItem): Boolean
}
