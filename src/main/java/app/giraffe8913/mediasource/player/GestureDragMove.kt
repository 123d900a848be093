/*
 * Drives the body of a drag. Deltas pile up in mode 0 until they pass touch slop. Then the
 * dominant axis and the starting half of the view pick the mode: horizontal seeks, vertical on the
 * left adjusts brightness, and vertical on the right adjusts volume. Seek previews are measured
 * from the position snapshot taken at drag start, while brightness and volume receive fractions of
 * the view height for each move.
 */
package app.giraffe8913.mediasource.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import kotlin.jvm.internal.Ref
import kotlin.math.abs

/** Accumulate drag deltas and update the appropriate gesture (seek, brightness, volume). */
internal class GestureDragMove(
    private val ui: PlayerUiState,
    private val mode: Ref.IntRef,
    private val accumulated: Ref.ObjectRef<Offset>,
    private val pointerScope: PointerInputScope,
    private val downX: Ref.FloatRef,
    private val seekBase: Ref.LongRef,
    private val controller: PlayerController,
    private val viewSize: MutableState<IntSize>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        if (ui.locked) return
        if (mode.element == 0) {
            accumulated.element += dragAmount
            // Below slop the drag stays undecided, so small jitter never becomes a seek or a gauge
            // change.
            if (accumulated.element.getDistance() < pointerScope.viewConfiguration.touchSlop) return
            mode.element =
                when {
                    // Ties go vertical. For example, accumulated (10, -30) with downX 100 in a
                    // 1080-wide view gives mode 2.
                    abs(accumulated.element.x) > abs(accumulated.element.y) -> 1
                    downX.element < viewSize.value.width / 2f -> 2
                    else -> 3
                }
            // The slop distance is dropped, and the deciding move's delta is added again below
            // when the mode is 1.
            accumulated.element = Offset.Zero
            ui.interacting = true
            ui.controlsVisible = true
        }
        when (mode.element) {
            1 -> {
                accumulated.element += dragAmount
                // A full-width swipe spans 4 minutes.
                val span = 240_000f
                val width = viewSize.value.width.toFloat().coerceAtLeast(1f)
                // With a width of 1080 and accumulated x of 540, this adds 0.5 × 240000 = 120000
                // ms to seekBase, clamped to between 0 and the duration, which counts as 0 if
                // negative.
                val target =
                    (seekBase.element + (accumulated.element.x / width * span).toLong())
                        .coerceIn(0L, ui.durationMs.coerceAtLeast(0L))
                ui.seekPreviewMs = target
            }
            // Dragging up gives a negative y, so the negation makes it positive, and a full-height
            // upward drag sums to +1.
            2 -> controller.nudgeBrightness(-dragAmount.y / viewSize.value.height.toFloat().coerceAtLeast(1f))
            3 -> controller.nudgeVolume(-dragAmount.y / viewSize.value.height.toFloat().coerceAtLeast(1f))
        }
    }
}
