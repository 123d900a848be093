/*
 * No-argument callback that stores its bound record, the whole record rather than just its id, as
 * the shared delete target.
 */
package app.giraffe8913.mediasource.ui.screen

import androidx.compose.runtime.MutableState
import app.giraffe8913.mediasource.model.SourceRecord

private class SelectDeleteTarget(
    private val record: SourceRecord,
    private val deleteTarget: MutableState<SourceRecord>,
) : () -> Unit {
    override fun invoke() {
        deleteTarget.value = record
    }
}
