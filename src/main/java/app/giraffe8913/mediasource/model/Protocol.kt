/*
 * Lists the stream formats a play source can declare; UNKNOWN is PlaySource's default.
 */
package app.giraffe8913.mediasource.model

enum class Protocol {
    UNKNOWN,
    HLS,
    MP4,
    DASH,
}
