/*
 * Holds the player screen's state as Compose snapshot state, so each assignment from the
 * controlling code recomposes whatever reads that field. It has no logic of its own.
 */
package app.giraffe8913.mediasource.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 播放器 UI 状态（仅状态持有，由 Screen 读取渲染）。
 */
class PlayerUiState {
    var title by mutableStateOf("")
    var subtitle by mutableStateOf("")
    var isPlaying by mutableStateOf(false)
    var buffering by mutableStateOf(false)
    var starting by mutableStateOf(true)
    /**
     * Duration, position and buffered amount are in milliseconds and stay at zero until set.
     */
    var durationMs by mutableStateOf(0L)
    var positionMs by mutableStateOf(0L)
    var bufferedMs by mutableStateOf(0L)
    var controlsVisible by mutableStateOf(true)
    var locked by mutableStateOf(false)
    var interacting by mutableStateOf(false)
    var speed by mutableStateOf(1f)
    var zoom by mutableStateOf(false)
    var error by mutableStateOf<PlaybackFailure?>(null)
    var seekPreviewMs by mutableStateOf<Long?>(null)
    var gauge by mutableStateOf<Gauge?>(null)
    var flash by mutableStateOf<String?>(null)
    // 双击锚定
    var lastTapAt by mutableStateOf(0L)
    var lastTapX by mutableStateOf(0f)
    var lastTapY by mutableStateOf(0f)
}
