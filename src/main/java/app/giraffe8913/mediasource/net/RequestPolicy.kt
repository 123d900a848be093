/*
 * Holds the limits for one request as an immutable value. Construction throws
 * IllegalArgumentException when any timeout or the byte cap is zero or negative, so code reading a
 * built policy can use the values without checking them again.
 */
package app.giraffe8913.mediasource.net

/**
 * Timeouts, response size cap and redirect setting for one request.
 * Every value must be positive.
 */
data class RequestPolicy(
    val connectTimeoutMillis: Long = 15_000L,
    val readTimeoutMillis: Long = 20_000L,
    val callTimeoutMillis: Long = 40_000L,
    val maxResponseBytes: Int = 8 * 1024 * 1024,
    val followRedirects: Boolean = false,
) {
    init {
        require(connectTimeoutMillis > 0L) { "connectTimeoutMillis must be > 0" }
        require(readTimeoutMillis > 0L) { "readTimeoutMillis must be > 0" }
        require(callTimeoutMillis > 0L) { "callTimeoutMillis must be > 0" }
        require(maxResponseBytes > 0) { "maxResponseBytes must be > 0" }
    }

    companion object {
        /**
         * Shared instance built from the defaults: 15 s connect, 20 s read and 40 s for the whole
         * call, a cap of 8 * 1024 * 1024 = 8,388,608 response bytes, and redirects off.
         */
        val DEFAULT = RequestPolicy()
    }
}
