/*
 * Fetches one category's first page from a source, asking for the page its paging mode starts at
 * (source.pagination.first), and returns the repository's outcome unchanged.
 */
package app.giraffe8913.mediasource.ui

import app.giraffe8913.mediasource.app.AppGraph
import app.giraffe8913.mediasource.model.Outcome
import app.giraffe8913.mediasource.model.Page
import app.giraffe8913.mediasource.model.Video

internal suspend fun loadCategoryFirstPage(sourceId: String, categoryId: String): Outcome<Page<Video>> =
    AppGraph.repository.list(sourceId, categoryId, firstPageOf(sourceId))
