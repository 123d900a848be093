package app.giraffe8913.mediasource.ui

import app.giraffe8913.mediasource.player.PlaybackTarget

/** 触发一次播放。 */
data class PlaybackCommand(
    val target: PlaybackTarget,
    val videoKey: String,
    val adapterId: String,
    val title: String,
    val lineIndex: Int,
    val episodeIndex: Int
)
