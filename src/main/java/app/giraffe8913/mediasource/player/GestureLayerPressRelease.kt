/*
 * Suspends until the finger lifts or the press is cancelled. It then ends any long press that
 * GestureLongPressStart began, clearing the shared flag before telling the controller.
 */
package app.giraffe8913.mediasource.player

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Wait for finger release and end the long press if one is active. */
internal suspend fun PressGestureScope.awaitPressRelease(
    controller: PlayerController,
    longPressed: MutableState<Boolean>,
    offset: Offset,
) {
    tryAwaitRelease()
    // A press made while locked never set the flag, so its release does nothing here.
    if (longPressed.value) {
        longPressed.value = false
        controller.endLongPress()
    }
}
