/*
 * Copies each emitted favorites list into the view model's state, replacing only the favorites
 * field and leaving every other field as it was.
 */
package app.giraffe8913.mediasource.ui

import app.giraffe8913.mediasource.data.FavoriteItem
import kotlinx.coroutines.flow.FlowCollector

internal class FavoritesCollector(private val viewModel: AppViewModel) :
    FlowCollector<List<FavoriteItem>> {
    override suspend fun emit(value: List<FavoriteItem>) {
        viewModel._state.value = viewModel._state.value.copy(favorites = value)
    }
}
