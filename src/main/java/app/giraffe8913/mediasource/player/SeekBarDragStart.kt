/*
 * Starts a progress-bar seek preview at the touched x, mapped linearly onto the duration. For
 * example, x 300 on a 600-wide bar with a 90000 ms duration previews 45000.
 */
package app.giraffe8913.mediasource.player

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/** Start a seek preview at the position where the user touches the progress bar. */
internal class SeekBarDragStart(
    private val ui: PlayerUiState,
    private val pointerScope: PointerInputScope,
    private val duration: Long,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        ui.interacting = true
        ui.seekPreviewMs = (offset.x / pointerScope.size.width * duration).toLong()
    }
}
