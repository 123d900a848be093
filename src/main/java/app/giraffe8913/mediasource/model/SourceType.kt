/*
 * Separates JSON sources from BUILTIN ones in Source's sourceType field.
 */
package app.giraffe8913.mediasource.model

enum class SourceType {
    JSON,
    BUILTIN,
}
