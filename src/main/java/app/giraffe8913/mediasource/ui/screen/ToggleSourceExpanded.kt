/*
 * No-argument callback that adds one record's source id to the shared expanded set, or removes it
 * if already there.
 */
package app.giraffe8913.mediasource.ui.screen

import androidx.compose.runtime.MutableState
import app.giraffe8913.mediasource.model.SourceRecord

private class ToggleSourceExpanded(
    private val record: SourceRecord,
    private val expanded: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Assigning a new set, not mutating the old one, lets the state register the change.
        expanded.value =
            if (record.source.id in expanded.value) {
                expanded.value - record.source.id
            } else {
                expanded.value + record.source.id
            }
    }
}
