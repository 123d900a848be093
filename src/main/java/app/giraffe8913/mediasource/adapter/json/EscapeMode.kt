/*
 * Holds only four constants, with no fields or methods of their own.
 */
package app.giraffe8913.mediasource.adapter.json

/** 模板占位的转义方式 */
enum class EscapeMode {
    QUERY,
    PATH_SEGMENT,
    RAW,
    HEADER,
}
