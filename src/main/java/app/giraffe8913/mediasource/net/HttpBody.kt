/*
 * Wraps a request payload as a content type plus raw bytes, with helpers that encode text as UTF-8
 * or US-ASCII.
 */
package app.giraffe8913.mediasource.net

/** 请求体，保留原始 bytes；[utf8] 与 [ascii] 仅作便捷构造。 */
class HttpBody(
    val contentType: String,
    val bytes: ByteArray,
) {
    companion object {
        fun utf8(contentType: String, text: String) =
            HttpBody(contentType, text.toByteArray(Charsets.UTF_8))

        /** 纯 ASCII 载荷用此构造。 */
        fun ascii(contentType: String, text: String) =
            HttpBody(contentType, text.toByteArray(Charsets.US_ASCII))
    }
}
