/*
 * Starts a long press through the controller and raises the shared flag. A locked UI ignores the
 * press entirely.
 */
package app.giraffe8913.mediasource.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Start a long press unless the controls are locked. */
internal class GestureLongPressStart(
    private val ui: PlayerUiState,
    private val controller: PlayerController,
    private val longPressed: MutableState<Boolean>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        if (ui.locked) return
        // The release handler ends the press only when this flag is true.
        longPressed.value = true
        controller.beginLongPress()
    }
}
