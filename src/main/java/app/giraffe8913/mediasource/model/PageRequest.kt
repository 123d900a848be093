/*
 * Describes how to ask for one page of a list: by page number, by cursor, or one single fetch.
 * first maps a PaginationMode to the opening request, and Page.next carries the one after it.
 */
package app.giraffe8913.mediasource.model

/**
 * 列表分页请求。
 */
sealed interface PageRequest {
    data class ByPage(val page: Int) : PageRequest {
        init {
            // Pages are 1-based; ByPage(0) throws IllegalArgumentException when it is built.
            require(page >= 1) { "page must be >= 1, was $page" }
        }
    }

    /**
     * The cursor may be null, which first produces when no initialCursor is given.
     */
    data class ByCursor(val cursor: String?) : PageRequest

    data object Once : PageRequest

    companion object {
        /** 按 [mode] 构造首次请求；CURSOR 模式使用 [initialCursor]。 */
        fun first(
            mode: PaginationMode,
            initialCursor: String? = null,
        ): PageRequest =
            when (mode) {
                // ONCE and PAGE both ignore initialCursor; PAGE always starts at 1.
                PaginationMode.ONCE -> Once
                PaginationMode.PAGE -> ByPage(1)
                PaginationMode.CURSOR -> ByCursor(initialCursor)
            }
    }
}
