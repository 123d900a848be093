package app.giraffe8913.mediasource.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 播放历史的存储实体，字段与 [HistoryItem] 一一对应。
 */
@Entity(tableName = "history")
data class HistoryEntity(
    @PrimaryKey val videoKey: String,
    val sourceId: String,
    val title: String,
    val cover: String?,
    val lineIndex: Int,
    val episodeIndex: Int,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAtMillis: Long,
)
