package app.giraffe8913.mediasource.net

/**
 * A fully-formed HTTP request. Pure data -- no behaviour.
 *
 * [url] is an absolute URL; this module never rewrites it.
 */
data class HttpRequest(
    val verb: HttpVerb,
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val body: HttpBody? = null,
)
