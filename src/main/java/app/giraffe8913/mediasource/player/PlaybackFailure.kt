package app.giraffe8913.mediasource.player

/**
 * 面向用户的播放失败描述。
 *
 * @param title 短标题（"网络连接失败" / "已被安全策略拦截" 等）。
 * @param detail 可操作的说明。
 * @param retryable 重试是否可能成功（拦截类为 false）。
 */
data class PlaybackFailure(
    val title: String,
    val detail: String,
    val retryable: Boolean,
)
