/*
 * Runs when a drag begins. It clears the direction mode and the accumulated offset, and snapshots
 * the finger's x and the playback position that GestureDragMove measures from. A locked UI leaves
 * the refs untouched.
 */
package app.giraffe8913.mediasource.player

import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.Ref

/** Reset drag state when a drag starts. */
internal class GestureDragStart(
    private val ui: PlayerUiState,
    private val mode: Ref.IntRef,
    private val accumulated: Ref.ObjectRef<Offset>,
    private val downX: Ref.FloatRef,
    private val seekBase: Ref.LongRef,
) : (Offset) -> Unit {
    override fun invoke(start: Offset) {
        if (ui.locked) return
        // Mode 0 means undecided, and GestureDragMove picks 1, 2 or 3 once touch slop is passed.
        mode.element = 0
        accumulated.element = Offset.Zero
        downX.element = start.x
        seekBase.element = ui.positionMs
    }
}
