/*
 * Fetches one category's videos from a source with a single Once request instead of a numbered
 * page, returning the repository's outcome unchanged.
 */
package app.giraffe8913.mediasource.ui

import app.giraffe8913.mediasource.app.AppGraph
import app.giraffe8913.mediasource.model.Outcome
import app.giraffe8913.mediasource.model.Page
import app.giraffe8913.mediasource.model.PageRequest
import app.giraffe8913.mediasource.model.Video

internal suspend fun loadCategoryFirstPage(sourceId: String, categoryId: String): Outcome<Page<Video>> =
    AppGraph.repository.list(sourceId, categoryId, PageRequest.Once)
