/*
 * Copies each emitted history list into the view model's state, replacing only the history field
 * and leaving every other field as it was.
 */
package app.giraffe8913.mediasource.ui

import app.giraffe8913.mediasource.data.HistoryItem
import kotlinx.coroutines.flow.FlowCollector

internal class HistoryCollector(private val viewModel: AppViewModel) :
    FlowCollector<List<HistoryItem>> {
    override suspend fun emit(value: List<HistoryItem>) {
        viewModel._state.value = viewModel._state.value.copy(history = value)
    }
}
