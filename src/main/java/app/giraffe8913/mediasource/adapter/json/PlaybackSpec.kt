/*
 * Holds immutable playback settings whose defaults give inline mode, no URL path, no headers and
 * an unknown protocol.
 */
package app.giraffe8913.mediasource.adapter.json

import app.giraffe8913.mediasource.model.Protocol

data class PlaybackSpec(
    val mode: PlaybackMode = PlaybackMode.INLINE,
    val urlPath: String? = null,
    val headers: Map<String, String> = emptyMap(),
    val protocol: Protocol = Protocol.UNKNOWN,
)
