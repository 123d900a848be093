/*
 * Renders one list entry as an adapter record row and connects its callbacks to the view model and
 * to state owned by the caller. Expansion is tracked by source id in a shared set, so records that
 * share a source id expand and collapse together.
 */
package app.giraffe8913.mediasource.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.giraffe8913.mediasource.model.SourceRecord
import app.giraffe8913.mediasource.ui.AppViewModel

@Composable
internal fun LazyItemScope.SourceRecordItem(
    items: List<Any?>,
    expanded: MutableState<Set<String>>,
    vm: AppViewModel,
    deleteTarget: MutableState<SourceRecord?>,
    index: Int,
) {
    // This cast throws if the item at index is not a SourceRecord.
    val record = items[index] as SourceRecord
    AdapterRecordRow(
        record = record,
        expanded = expanded.value.contains(record.source.id),
        onToggle = {
            expanded.value =
                if (expanded.value.contains(record.source.id)) {
                    expanded.value - record.source.id
                } else {
                    expanded.value + record.source.id
                }
        },
        onDoctor = OpenGrantDialog(vm, record),
        onTest = ReloadSource(vm, record),
        onSetEnabled = SetSourceEnabled(vm, record),
        onDelete = { deleteTarget.value = record },
    )
}
