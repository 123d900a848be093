/*
 * Two severities for SpecError; only ERROR affects hasErrors and ParseResult.ok.
 */
package app.giraffe8913.mediasource.adapter.json

enum class SpecLevel {
    /** Makes the spec invalid. */
    ERROR,

    /** Reported but tolerated. */
    WARN,
}
