/*
 * No-argument callback that sets the shared block-dialog flag to true and never sets it back.
 */
package app.giraffe8913.mediasource.ui.screen

import androidx.compose.runtime.MutableState

internal class ShowBlockDialog(
    private val blockDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        blockDialog.value = true
    }
}
