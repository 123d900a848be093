/*
 * Pairs a pagination mode with its opening request; of builds both through PageRequest.first, so
 * of(PAGE) gives first = ByPage(1).
 */
package app.giraffe8913.mediasource.model

data class Pagination(val mode: PaginationMode, val first: PageRequest) {
    companion object {
        fun of(mode: PaginationMode, initialCursor: String? = null): Pagination =
            Pagination(mode, PageRequest.first(mode, initialCursor))
    }
}
