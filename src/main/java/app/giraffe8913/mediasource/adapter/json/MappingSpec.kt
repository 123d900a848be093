package app.giraffe8913.mediasource.adapter.json

/** How to read the response envelope. All paths are JSONPath expressions. */
data class MappingSpec(
    /** Path to the video array (e.g. `${'$'}.data.list`); empty = the envelope itself is the array. */
    val listPath: String = "",
    /** Path to a category's video array in a category response. */
    val categoryPath: String? = null,
    /** Standard video field → source field path. */
    val video: Map<String, FieldSelector> = emptyMap(),
    val category: CategoryMapping? = null,
    val detail: DetailMapping? = null,
)
