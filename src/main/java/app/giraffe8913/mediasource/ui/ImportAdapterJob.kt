/*
 * Imports an adapter from JSON text and reports back through onResult: null on success, or the
 * described error on failure. On success it also refreshes sources, may select the new source and
 * sets an info message.
 */
package app.giraffe8913.mediasource.ui

import app.giraffe8913.mediasource.app.AppGraph
import app.giraffe8913.mediasource.model.Outcome

internal class ImportAdapterJob(
    private val viewModel: AppViewModel,
    private val json: String,
    private val onResult: (String?) -> Unit,
) {
    suspend fun run() {
        when (val result = AppGraph.importAdapter(json)) {
            is Outcome.Ok -> {
                val adapter = result.value
                viewModel.refreshSources()
                val id = adapter.source.id
                // Only switch to the imported source when an enabled entry with that id exists.
                if (AppGraph.sources.any { it.source.id == id && it.enabled }) {
                    viewModel.selectSource(id)
                }
                // The info message names the imported source and is set even when the enabled
                // check above does not select it.
                viewModel._state.value =
                    viewModel._state.value.copy(message = "已导入：${adapter.source.name}")
                onResult(null)
            }

            is Outcome.Err ->
                onResult(viewModel.describe(result))
        }
    }
}
