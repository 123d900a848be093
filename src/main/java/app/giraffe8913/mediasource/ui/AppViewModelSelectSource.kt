/*
 * Loads a source's categories into state. On failure the existing categories and message stay
 * unchanged.
 */
package app.giraffe8913.mediasource.ui

import app.giraffe8913.mediasource.app.AppGraph
import app.giraffe8913.mediasource.model.Outcome

internal suspend fun AppViewModel.selectSourceById(sourceId: String) {
    when (val result = AppGraph.repository.categories(sourceId)) {
        is Outcome.Ok -> _state.value = _state.value.copy(categories = result.value)
        is Outcome.Err -> Unit
    }
}
