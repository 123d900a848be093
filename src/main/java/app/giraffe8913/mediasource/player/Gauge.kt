package app.giraffe8913.mediasource.player

/**
 * 带标签的数值项。
 */
data class Gauge(
    val label: String,
    val value: Float,
)
