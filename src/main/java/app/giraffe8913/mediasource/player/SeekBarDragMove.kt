/*
 * Moves the progress-bar preview with the finger, using its absolute position rather than the
 * delta. The x value is clamped to the bar, so dragging past either end pins the preview to 0 or
 * the duration. For example, x -40 gives 0.
 */
package app.giraffe8913.mediasource.player

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope

/** Update seek preview position as the user drags along the progress bar. */
internal class SeekBarDragMove(
    private val ui: PlayerUiState,
    private val pointerScope: PointerInputScope,
    private val duration: Long,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        ui.seekPreviewMs = (change.position.x.coerceIn(0f, pointerScope.size.width.toFloat()) / pointerScope.size.width * duration).toLong()
    }
}
