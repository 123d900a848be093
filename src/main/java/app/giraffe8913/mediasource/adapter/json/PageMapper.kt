/*
 * Turns a decoded response envelope into a Page of videos. It finds the item array by the
 * configured list path and maps each item through VideoMapper. It then asks PaginationBuilder for
 * the next request and reads an optional total-page count. A path, mapping or pagination error
 * returns early as Outcome.Err, so a Page is built only when all three steps succeed.
 */
package app.giraffe8913.mediasource.adapter.json

import app.giraffe8913.mediasource.model.ErrorCode
import app.giraffe8913.mediasource.model.Outcome
import app.giraffe8913.mediasource.model.Page
import app.giraffe8913.mediasource.model.PageRequest
import app.giraffe8913.mediasource.model.Video
import app.giraffe8913.mediasource.model.errorOrNull
import app.giraffe8913.mediasource.model.valueOrNull
import app.giraffe8913.mediasource.model.valueOrThrow

/** Build a [Page] from the response envelope: locate the array, map items, compute next request. */
internal object PageMapper {

    fun mapVideos(
        spec: AdapterSpec,
        sourceId: String,
        envelope: Any?,
        request: PageRequest,
    ): Outcome<Page<Video>> {
        val arrayNode = if (spec.mapping.listPath.isEmpty()) envelope
        else JsonPath.eval(envelope, spec.mapping.listPath)
        // A list path that matches nothing is reported as an error rather than an empty page.
        if (arrayNode == null && spec.mapping.listPath.isNotEmpty()) {
            return Outcome.Err(ErrorCode.PARSE_ERROR, "LIST_PATH_NOT_FOUND: '${spec.mapping.listPath}'")
        }
        val items = CategoryMapper.asItems(arrayNode)

        // Items that fail to map are dropped silently; only a total mapping failure is reported
        // below.
        val videos = items.mapNotNull { VideoMapper.mapItem(spec, sourceId, it).valueOrNull() }
        // A non-empty array where nothing maps is reported as an error.
        if (items.isNotEmpty() && videos.isEmpty()) {
            return Outcome.Err(ErrorCode.PARSE_ERROR, "NO_VALID_ITEMS: ${items.size} items, 0 mapped")
        }

        // Pagination gets the raw item count, not the mapped count, so dropped items do not cut
        // paging short.
        val nextPage = PaginationBuilder.next(spec.pagination, request, items.size, spec.pageSize, envelope)
        nextPage.errorOrNull()?.let { return it }

        val totalPages = spec.pagination.totalPagesPath
            ?.let { ValueCoercion.asInt(JsonPath.eval(envelope, it)) }

        // nextPage is known to be Ok here, because its error case already returned above.
        return Outcome.Ok(
            Page(
                items = videos,
                next = nextPage.valueOrThrow(),
                pageIndex = PaginationBuilder.pageIndex(request),
                totalPages = totalPages,
            ),
        )
    }
}
