/*
 * Holds the screen's whole state as one immutable snapshot, so every change must be made by
 * building a new copy.
 */
package app.giraffe8913.mediasource.ui

import app.giraffe8913.mediasource.data.FavoriteItem
import app.giraffe8913.mediasource.data.HistoryItem
import app.giraffe8913.mediasource.model.Category
import app.giraffe8913.mediasource.model.PageRequest
import app.giraffe8913.mediasource.model.SourceRecord
import app.giraffe8913.mediasource.model.Video
import app.giraffe8913.mediasource.repo.AdapterLoadState
import app.giraffe8913.mediasource.repo.SourceIssue

/**
 * Every field has a default, so UiState() is a valid empty starting state; browse and search keep
 * separate item lists, next-page cursors, loading flags and errors, so paging one leaves the
 * other's fields untouched.
 */
data class UiState(
    val sources: List<SourceRecord> = emptyList(),
    val issues: List<SourceIssue> = emptyList(),
    val adapterState: AdapterLoadState = AdapterLoadState.Idle,
    val selectedSourceId: String? = null,
    val categories: List<Category> = emptyList(),
    val selectedCategoryId: String? = null,
    val items: List<Video> = emptyList(),
    val nextPage: PageRequest? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val query: String = "",
    val searchItems: List<Video> = emptyList(),
    val searchNextPage: PageRequest? = null,
    val searchLoading: Boolean = false,
    val searchError: String? = null,
    val suggestions: List<String> = emptyList(),
    val detail: DetailUi? = null,
    val favorites: List<FavoriteItem> = emptyList(),
    val history: List<HistoryItem> = emptyList(),
    val message: String? = null,
    val grantDialog: GrantDialogUi? = null
) {
    /**
     * Looked up again on every read by matching selectedSourceId against sources; null when
     * nothing is selected or the id is not in the current list, and the first match wins if ids
     * repeat.
     */
    val selectedSource: SourceRecord?
        get() = sources.firstOrNull { it.source.id == selectedSourceId }
}
