/*
 * Bundles a parse outcome so that warnings are kept even when a spec is returned, while ok ignores
 * warn-level entries through hasErrors.
 */
package app.giraffe8913.mediasource.adapter.json

/**
 * Result of parsing a spec: the [spec], if one was produced, together with every
 * [SpecError] found. [ok] holds only when there is a spec and no error-level problem.
 */
data class ParseResult(val spec: AdapterSpec?, val errors: List<SpecError>) {
    val ok: Boolean get() = spec != null && !errors.hasErrors()
}
