/*
 * How a field is read from a JSON node: one path, the first non-empty of several paths, or one
 * path coerced to a type with an optional split and default.
 */
package app.giraffe8913.mediasource.adapter.json

sealed interface FieldSelector {
    data class Single(val path: String) : FieldSelector

    data class Candidates(val paths: List<String>) : FieldSelector

    data class Typed(
        val path: String,
        val type: ValueType,
        val split: String?,
        val default: String?,
    ) : FieldSelector
}
