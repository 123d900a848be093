/*
 * No-argument callback that asks the view model to reload the bound record's source, passing only
 * its id.
 */
package app.giraffe8913.mediasource.ui.screen

import app.giraffe8913.mediasource.model.SourceRecord
import app.giraffe8913.mediasource.ui.AppViewModel

internal class ReloadSource(
    private val vm: AppViewModel,
    private val record: SourceRecord,
) : () -> Unit {
    override fun invoke() {
        vm.reloadSource(record.source.id)
    }
}
