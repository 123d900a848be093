/*
 * Turns an operation's parameter templates into query strings or body values, and skips entries
 * that are a single unset variable. Both methods keep input order in a LinkedHashMap and stop at
 * the first template render error.
 */
package app.giraffe8913.mediasource.adapter.json

import app.giraffe8913.mediasource.model.Outcome
import app.giraffe8913.mediasource.model.errorOrNull
import app.giraffe8913.mediasource.model.valueOrNull

/**
 * Render an operation's request parameters:
 *  - query `params` values are `${VAR}` templates rendered with QUERY escaping;
 *  - optional element: a value that is exactly one `${VAR}` is omitted when
 *    the variable is null;
 *  - typed body: a single `${VAR}` bound to a number stays a native JSON number.
 */
internal object ParamAssembler {

    /**
     * The opener is two characters long, which is why singleVariable strips exactly two leading
     * characters.
     */
    private const val OPEN = "${'$'}{"

    /** Returns the non-omitted query params rendered to strings. */
    fun assemble(
        params: Map<String, String>,
        values: Map<String, Any?>,
    ): Outcome<Map<String, String>> {
        val out = LinkedHashMap<String, String>()
        for ((key, template) in params) {
            if (isOmitted(template, values)) continue
            val rendered = Template.render(template, values, EscapeMode.QUERY)
            rendered.errorOrNull()?.let { return it }
            // A null render result is stored as an empty string, so the key is still sent.
            out[key] = rendered.valueOrNull() ?: ""
        }
        return Outcome.Ok(out)
    }

    /** Returns the non-omitted body members; numbers stay native, everything else is rendered to a string. */
    fun assembleBody(
        body: Map<String, String>,
        values: Map<String, Any?>,
    ): Outcome<Map<String, Any>> {
        val out = LinkedHashMap<String, Any>()
        for ((key, template) in body) {
            if (isOmitted(template, values)) continue
            val single = singleVariable(template)
            val raw = single?.let { values[it] }
            // Only Int, Long and Double stay native. A Float, a Boolean, or a number inside a
            // longer template such as "id-${n}" is rendered to a string instead.
            if (single != null && raw != null && (raw is Int || raw is Long || raw is Double)) {
                out[key] = raw // native JSON number
            } else {
                // everything else renders raw into a string.
                val rendered = Template.render(template, values, EscapeMode.RAW)
                rendered.errorOrNull()?.let { return it }
                out[key] = rendered.valueOrNull() ?: ""
            }
        }
        return Outcome.Ok(out)
    }

    /** True when the template is exactly one `${NAME}` reference and NAME has no value. */
    fun isOmitted(template: String, values: Map<String, Any?>): Boolean {
        val variable = singleVariable(template) ?: return false
        // A key mapped to null and an absent key both count as unset.
        return values[variable] == null
    }

    /** The NAME of a value composed of exactly one `${NAME}`, else null. */
    private fun singleVariable(template: String): String? {
        if (!(template.startsWith(OPEN) && template.endsWith("}"))) return null
        // Strips the opener and the closing brace, so "${id}" gives "id".
        val inner = template.substring(2, template.length - 1)
        // Names must be letters only. "${}", "${page_no}" and "${a}${b}" (inner "a}${b") all
        // return null, so they are rendered normally rather than omitted.
        if (inner.isEmpty() || !inner.all { it.isLetter() }) return null
        return inner
    }
}
