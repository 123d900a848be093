package app.giraffe8913.mediasource.model

/**
 * 分页返回；[next] 为下一页请求。
 */
data class Page<T>(
    val items: List<T>,
    val next: PageRequest?,
    val pageIndex: Int,
    val totalPages: Int? = null,
)
