/*
 * Describes one spec problem by location, kind and severity. The error and warn factories fix the
 * level, and toString gives a one-line form.
 */
package app.giraffe8913.mediasource.adapter.json

/** A problem found while parsing or validating a spec. */
data class SpecError(
    /** Dot-path of the offending node. */
    val path: String,
    /** Short identifier for the kind of problem. */
    val code: String,
    val level: SpecLevel,
    val message: String,
) {
    companion object {
        fun error(path: String, code: String, message: String): SpecError =
            SpecError(path, code, SpecLevel.ERROR, message)

        fun warn(path: String, code: String, message: String): SpecError =
            SpecError(path, code, SpecLevel.WARN, message)
    }

    /**
     * For example, error("a.b", "missing", "x") prints [ERROR] missing @ 'a.b': x.
     */
    override fun toString(): String = "[$level] $code @ '$path': $message"
}

/*
 * Filters error lists by severity; WARN entries never count, so a list holding only warnings makes
 * hasErrors false.
 */

/** Convenience filters over a list of [SpecError]s. */
fun List<SpecError>.hasErrors(): Boolean = any { it.level == SpecLevel.ERROR }

fun List<SpecError>.onlyErrors(): List<SpecError> = filter { it.level == SpecLevel.ERROR }
