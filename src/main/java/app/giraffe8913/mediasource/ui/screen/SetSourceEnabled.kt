/*
 * One-argument callback that forwards the enabled flag it receives, together with the bound
 * record's source id, to the view model.
 */
package app.giraffe8913.mediasource.ui.screen

import app.giraffe8913.mediasource.model.SourceRecord
import app.giraffe8913.mediasource.ui.AppViewModel

internal class SetSourceEnabled(
    private val vm: AppViewModel,
    private val record: SourceRecord,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        vm.setSourceEnabled(record.source.id, enabled)
    }
}
