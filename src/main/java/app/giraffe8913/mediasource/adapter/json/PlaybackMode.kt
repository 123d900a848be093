/*
 * Lists the two playback modes a PlaybackSpec can select, with INLINE as its default.
 */
package app.giraffe8913.mediasource.adapter.json

enum class PlaybackMode { INLINE, RESOLVE }
