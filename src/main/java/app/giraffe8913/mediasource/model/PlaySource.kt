/*
 * Holds a resolved media address with its request headers, its format and an optional expiry time.
 */
package app.giraffe8913.mediasource.model

data class PlaySource(
    val url: String,
    val headers: Map<String, String>,
    val protocol: Protocol = Protocol.UNKNOWN,
    val expiresAtMillis: Long? = null,
)
