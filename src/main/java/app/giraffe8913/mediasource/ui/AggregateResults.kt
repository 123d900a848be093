/*
 * Requests the same page number from every given category of one source concurrently and returns
 * the outcomes in the same order as targets.
 */
package app.giraffe8913.mediasource.ui

import app.giraffe8913.mediasource.app.AppGraph
import app.giraffe8913.mediasource.model.Category
import app.giraffe8913.mediasource.model.Outcome
import app.giraffe8913.mediasource.model.Page
import app.giraffe8913.mediasource.model.PageRequest
import app.giraffe8913.mediasource.model.Video
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun aggregateResults(
    targets: List<Category>,
    sourceId: String,
    page: Int,
): List<Outcome<Page<Video>>> =
    coroutineScope {
        // All async calls start before any await, so requests overlap; awaiting in list order
        // keeps results aligned with targets, and empty targets give an empty list.
        targets.map { category -> async { AppGraph.repository.list(sourceId, category.id, PageRequest.ByPage(page)) } }
            .map { it.await() }
    }
