/*
 * Finishes a drag by applying what its mode chose: mode 1 seeks to the previewed position, and
 * modes 2 and 3 commit the gauge. It then logs and clears the preview, the gauge and the mode.
 */
package app.giraffe8913.mediasource.player

import android.util.Log
import kotlin.jvm.internal.Ref

/** Commit the active drag gesture. */
internal class GestureDragEnd(
    private val ui: PlayerUiState,
    private val mode: Ref.IntRef,
    private val controller: PlayerController,
) : () -> Unit {
    override fun invoke() {
        if (ui.locked) return
        ui.interacting = false
        // A drag that never passed touch slop stays in mode 0 and commits nothing.
        when (mode.element) {
            1 -> ui.seekPreviewMs?.let { controller.seekTo(it) }
            2, 3 -> controller.commitGauge()
        }
        Log.i("MediaSourcePlayer", "gesture drag end mode=${mode.element}")
        ui.seekPreviewMs = null
        ui.gauge = null
        mode.element = 0
    }
}
