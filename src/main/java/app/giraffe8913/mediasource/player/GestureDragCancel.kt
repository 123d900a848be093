/*
 * Clears the same drag state as GestureDragEnd without seeking or committing the gauge, and it
 * runs even while locked.
 */
package app.giraffe8913.mediasource.player

import kotlin.jvm.internal.Ref

/** Cancel the active drag gesture without committing it. */
internal class GestureDragCancel(
    private val ui: PlayerUiState,
    private val mode: Ref.IntRef,
) : () -> Unit {
    override fun invoke() {
        ui.interacting = false
        ui.seekPreviewMs = null
        ui.gauge = null
        mode.element = 0
    }
}
