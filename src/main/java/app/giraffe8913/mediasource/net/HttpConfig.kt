/*
 * Holds HTTP defaults and turns them into a RequestPolicy with cookies off; the user agent is not
 * part of the policy.
 */
package app.giraffe8913.mediasource.net

/**
 * HTTP 层配置（请求默认值）。连接与读超时、整体调用超时、响应体上限、默认 UA。
 */
data class HttpConfig(
    val connectTimeoutMillis: Long = 15_000,
    val readTimeoutMillis: Long = 20_000,
    /** 单次完整调用的总耗时上限。 */
    val callTimeoutMillis: Long = 40_000,
    val maxResponseBytes: Int = 8 * 1024 * 1024,
    val userAgent: String = "MediaSource/0.1 (Android)",
) {
    /** 提取请求策略字段（不含 userAgent），cookie 关闭。 */
    fun toPolicy(): RequestPolicy =
        RequestPolicy(
            connectTimeoutMillis = connectTimeoutMillis,
            readTimeoutMillis = readTimeoutMillis,
            callTimeoutMillis = callTimeoutMillis,
            maxResponseBytes = maxResponseBytes,
        )

    companion object {
        // A shared instance with every default: 15 s connect, 20 s read, 40 s total, and a body
        // limit of 8,388,608 bytes.
        val DEFAULT = HttpConfig()
    }
}
