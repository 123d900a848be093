/*
 * Stores one saved playback position for a video's line and episode, with its duration and update
 * time.
 */
package app.giraffe8913.mediasource.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "progress")
data class ProgressEntity(
    @PrimaryKey val videoKey: String,
    val lineIndex: Int,
    val episodeIndex: Int,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAtMillis: Long
)
