/*
 * Reloads one source through AppGraph. On success it reports the source's name in the message and
 * refreshes the source list, and on failure it shows the error message.
 */
package app.giraffe8913.mediasource.ui

import app.giraffe8913.mediasource.app.AppGraph
import app.giraffe8913.mediasource.model.Outcome

internal suspend fun AppViewModel.reloadSourceById(sourceId: String) {
    when (val result = AppGraph.reloadSource(sourceId)) {
        is Outcome.Ok -> {
            _state.value = _state.value.copy(message = "已重载 ${result.value.source.name}")
            refreshSources()
        }
        is Outcome.Err -> _state.value = _state.value.copy(message = result.message)
    }
}
