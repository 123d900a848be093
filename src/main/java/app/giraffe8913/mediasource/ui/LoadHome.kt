/*
 * Makes the same first-page request to the repository that loadCategoryFirstPage makes: the
 * source's own first page (source.pagination.first; Once only for an unknown source, which the
 * repository refuses anyway), passing the ids through and returning the outcome unchanged.
 */
package app.giraffe8913.mediasource.ui

import app.giraffe8913.mediasource.app.AppGraph
import app.giraffe8913.mediasource.model.Outcome
import app.giraffe8913.mediasource.model.Page
import app.giraffe8913.mediasource.model.PageRequest
import app.giraffe8913.mediasource.model.Video

internal suspend fun loadHome(sourceId: String, categoryId: String): Outcome<Page<Video>> =
    AppGraph.repository.list(sourceId, categoryId, firstPageOf(sourceId))

/** The page a source's paging starts at (a paged source refuses Once); Once for an unknown source. */
internal fun firstPageOf(sourceId: String): PageRequest =
    AppGraph.repository.adapterOf(sourceId)?.source?.pagination?.first ?: PageRequest.Once
