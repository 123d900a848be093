package app.giraffe8913.mediasource.net

/**
 * A materialised HTTP response.
 *
 * The body is fully buffered. [headers] are keyed by lower-case header name.
 * [url] is the final URL of the request that produced this response.
 */
data class HttpResponse(
    val statusCode: Int,
    val headers: Map<String, String>,
    val body: ByteArray,
    val url: String,
) {
    /** True for 2xx. */
    val isSuccess: Boolean get() = statusCode in 200..299

    /** Convenience: the `content-type` header, if present. */
    val contentType: String? get() = headers["content-type"]

    /** True for 3xx. */
    val isRedirect: Boolean get() = statusCode in 300..399
}
