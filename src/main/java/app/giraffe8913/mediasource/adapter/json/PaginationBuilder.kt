/*
 * Decides whether another page exists and builds the request for it, one branch per paging mode.
 * Each mode accepts only its own PageRequest kind and answers any other with INVALID_REQUEST. An
 * Ok holding null means there is no more data.
 */
package app.giraffe8913.mediasource.adapter.json

import app.giraffe8913.mediasource.model.ErrorCode
import app.giraffe8913.mediasource.model.Outcome
import app.giraffe8913.mediasource.model.PageRequest

/** Compute the next [PageRequest] from the response envelope. null = end. */
internal object PaginationBuilder {

    fun next(
        spec: PaginationSpec,
        request: PageRequest,
        itemCount: Int,
        pageSize: Int,
        envelope: Any?,
    ): Outcome<PageRequest?> {
        return when (spec.type) {
            PaginationType.NONE -> when (request) {
                is PageRequest.Once -> Outcome.Ok(null)
                else -> wrongMode(spec, request)
            }

            PaginationType.PAGE -> {
                val byPage = request as? PageRequest.ByPage
                    ?: return wrongMode(spec, request)
                val totalPages = spec.totalPagesPath
                    ?.let { ValueCoercion.asInt(JsonPath.eval(envelope, it)) }
                val more = when {
                    // A reported total wins over guessing; for example, page 3 of 3 ends paging,
                    // while page 2 yields ByPage(3).
                    totalPages != null -> byPage.page < totalPages
                    // With pageSize 20, a page of 20 items assumes more and a page of 19 ends
                    // paging.
                    spec.hasMoreGuess == HasMoreGuess.COUNT -> itemCount >= pageSize
                    else -> false
                }
                Outcome.Ok(if (more) PageRequest.ByPage(byPage.page + 1) else null)
            }

            PaginationType.CURSOR -> {
                val byCursor = request as? PageRequest.ByCursor
                    ?: return wrongMode(spec, request)
                val hasMore = spec.hasMorePath
                    ?.let { JsonPath.eval(envelope, it) }
                    ?.let { ValueCoercion.asBool(it) }
                val cursor = spec.cursorPath
                    ?.let { JsonPath.eval(envelope, it) }
                    ?.let { ValueCoercion.asString(it) }
                when {
                    // Only an explicit true flag with no cursor is an error; a missing flag falls
                    // through to the cursor checks.
                    hasMore == true && cursor.isNullOrEmpty() ->
                        Outcome.Err(ErrorCode.PARSE_ERROR, "CURSOR_MISSING: has_more is true but cursor is empty")
                    hasMore == false -> Outcome.Ok(null)
                    // A cursor equal to the request's own cursor means the source did not advance,
                    // so it is rejected rather than requesting the same page again.
                    cursor != null && cursor == byCursor.cursor ->
                        Outcome.Err(ErrorCode.PARSE_ERROR, "CURSOR_STALLED: cursor did not advance")
                    else -> Outcome.Ok(cursor?.let(PageRequest::ByCursor))
                }
            }
        }
    }

    /**
     * Only page mode has a numeric index; the other modes report -1.
     */
    fun pageIndex(request: PageRequest): Int = when (request) {
        is PageRequest.ByPage -> request.page
        is PageRequest.Once -> -1
        is PageRequest.ByCursor -> -1
    }

    private fun <T> wrongMode(spec: PaginationSpec, request: PageRequest): Outcome<T> =
        Outcome.Err(ErrorCode.INVALID_REQUEST, "paging mode ${spec.type} rejects $request")
}
