package app.giraffe8913.mediasource.data

/**
 * 单条收藏：与 [HistoryItem] 分开的独立实体。
 *
 * 收藏与播放历史语义不同——「标记喜欢」≠「观看记录」，因此拆成两个类型，
 * 而不是给 [HistoryItem] 打标签。
 */
data class FavoriteItem(
    val videoKey: String,
    val sourceId: String,
    val title: String,
    val cover: String? = null,
    /** 收藏时间戳（毫秒） */
    val addedAtMillis: Long = 0L,
)
