/*
 * Makes the same Once request to the repository that loadCategoryFirstPage makes, passing the
 * source and category ids through and returning the outcome unchanged.
 */
package app.giraffe8913.mediasource.ui

import app.giraffe8913.mediasource.app.AppGraph
import app.giraffe8913.mediasource.model.Outcome
import app.giraffe8913.mediasource.model.Page
import app.giraffe8913.mediasource.model.PageRequest
import app.giraffe8913.mediasource.model.Video

internal suspend fun loadHome(sourceId: String, categoryId: String): Outcome<Page<Video>> =
    AppGraph.repository.list(sourceId, categoryId, PageRequest.Once)
