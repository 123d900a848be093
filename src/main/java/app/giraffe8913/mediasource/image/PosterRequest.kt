package app.giraffe8913.mediasource.image

/**
 * Coil request payload for one poster image. Carries the owning
 * [adapterId] alongside the poster [url].
 */
data class PosterRequest(val url: String, val adapterId: String)
