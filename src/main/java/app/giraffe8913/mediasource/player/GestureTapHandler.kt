/*
 * Handles taps on the player. Two taps within 320 ms and inside the slop square toggle playback
 * and flash a label. Any other tap toggles the controls and becomes the candidate first tap. While
 * locked, a tap only reveals the controls.
 */
package app.giraffe8913.mediasource.player

import android.os.SystemClock
import androidx.compose.ui.geometry.Offset

/** Tap drives show/hide, double-tap drives play/pause. */
internal class GestureTapHandler(
    private val ui: PlayerUiState,
    private val doubleTapSlopPx: Float,
    private val controller: PlayerController,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        if (ui.locked) {
            ui.controlsVisible = true
            return
        }
        val now = SystemClock.uptimeMillis()
        // Each axis is checked on its own, so the accepted area is a square rather than a circle.
        val near =
            kotlin.math.abs(offset.x - ui.lastTapX) < doubleTapSlopPx &&
                kotlin.math.abs(offset.y - ui.lastTapY) < doubleTapSlopPx
        // With a first tap at 1000 ms, a second tap at 1250 ms toggles playback, but one at 1400
        // ms becomes a new first tap.
        if (now - ui.lastTapAt < 320L && near) {
            // Zeroing the stamp makes a third quick tap start a new pair instead of toggling
            // again.
            ui.lastTapAt = 0L
            // This is read before the toggle, so the label is chosen from the state playback is
            // leaving.
            val wasPlaying = ui.isPlaying
            controller.togglePlay()
            ui.controlsVisible = true
            ui.flash = if (wasPlaying) "暂停" else "播放"
        } else {
            ui.lastTapAt = now
            ui.lastTapX = offset.x
            ui.lastTapY = offset.y
            ui.controlsVisible = !ui.controlsVisible
        }
    }
}
