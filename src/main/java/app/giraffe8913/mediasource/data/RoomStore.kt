/*
 * Provides field-by-field conversions between Room entities and domain items for favorites,
 * history and progress, used by the Room-backed stores when writing and reading rows.
 */
package app.giraffe8913.mediasource.data

// Room 实体 <-> 领域模型 的双向映射。

internal fun FavoriteEntity.toItem(): FavoriteItem =
    FavoriteItem(videoKey, sourceId, title, cover, addedAtMillis)

internal fun FavoriteItem.toEntity(): FavoriteEntity =
    FavoriteEntity(videoKey, sourceId, title, cover, addedAtMillis)

internal fun HistoryEntity.toItem(): HistoryItem =
    HistoryItem(videoKey, sourceId, title, cover, lineIndex, episodeIndex, positionMs, durationMs, updatedAtMillis)

/**
 * Arguments are positional, so any field reordering in either class must be mirrored in these
 * constructor calls.
 */
internal fun HistoryItem.toEntity(): HistoryEntity =
    HistoryEntity(videoKey, sourceId, title, cover, lineIndex, episodeIndex, positionMs, durationMs, updatedAtMillis)

internal fun ProgressEntity.toItem(): ProgressItem =
    ProgressItem(videoKey, lineIndex, episodeIndex, positionMs, durationMs, updatedAtMillis)

internal fun ProgressItem.toEntity(): ProgressEntity =
    ProgressEntity(videoKey, lineIndex, episodeIndex, positionMs, durationMs, updatedAtMillis)
