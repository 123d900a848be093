package app.giraffe8913.mediasource.model

/** 列表分页模式（ONCE=单页 / PAGE=页码 / CURSOR=游标）。 */
enum class PaginationMode { ONCE, PAGE, CURSOR }
