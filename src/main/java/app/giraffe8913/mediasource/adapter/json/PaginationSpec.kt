/*
 * Holds paging settings. PaginationBuilder reads totalPagesPath and hasMoreGuess only in PAGE
 * mode, and cursorPath and hasMorePath only in CURSOR mode. PageMapper reads totalPagesPath in
 * every mode.
 */
package app.giraffe8913.mediasource.adapter.json

data class PaginationSpec(
    val type: PaginationType = PaginationType.NONE,
    /** Query param that carries the page number or cursor. */
    val param: String? = null,
    /** Starting page number for [PaginationType.PAGE] (default 1). */
    val start: Int = 1,
    /** JSONPath to a total-pages count in the response (page mode). */
    val totalPagesPath: String? = null,
    /** Page mode fallback when there is no total: assume more while count >= pageSize. */
    val hasMoreGuess: HasMoreGuess = HasMoreGuess.COUNT,
    /** Cursor mode: JSONPath to the next cursor. */
    val cursorPath: String? = null,
    /** Cursor mode: JSONPath to a boolean has-more flag. */
    val hasMorePath: String? = null,
    /** Cursor mode: the first request's cursor value. */
    val initialCursor: String? = null,
)
