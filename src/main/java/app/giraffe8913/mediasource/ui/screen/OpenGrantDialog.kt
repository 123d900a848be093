/*
 * No-argument callback that asks the view model to open the grant dialog for the bound record's
 * source id.
 */
package app.giraffe8913.mediasource.ui.screen

import app.giraffe8913.mediasource.model.SourceRecord
import app.giraffe8913.mediasource.ui.AppViewModel

internal class OpenGrantDialog(
    private val vm: AppViewModel,
    private val record: SourceRecord,
) : () -> Unit {
    override fun invoke() {
        vm.openGrantDialog(record.source.id)
    }
}
