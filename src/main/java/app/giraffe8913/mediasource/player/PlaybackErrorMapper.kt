/*
 * Turns a Media3 PlaybackException into a title, a detail and a retry flag. It first flattens up
 * to four levels of the cause chain into one text. If that text contains a security marker, the
 * text is shown unchanged and the error is not retryable. Otherwise the error code picks the
 * title. For bad HTTP status, a hint is added when the text holds a 403 or 401 line written by
 * PlaybackDiagnostic.
 */
package app.giraffe8913.mediasource.player

import androidx.media3.common.PlaybackException

/**
 * 把 ExoPlayer 的错误码 + 异常链里的原因文本，映射成给**人看的、可操作的**错误信息。
 *
 * 命中安全拦截标记的错误，整段原因文本原样上屏，不猜不泛化。
 */
object PlaybackErrorMapper {
    /**
     * 安全策略拦截的标记子串。
     */
    private val SECURITY_MARKERS: List<String> =
        listOf(
            "HOST_BLOCKED",
            "NOT_IN_ALLOWED_HOSTS",
            "PRIVATE_IP_UNGRANTED",
            "PEER_IP_MISMATCH",
            "PLAY_URL_INVALID",
            "REDIRECT_",
        )

    /**
     * 拍平异常链（最多 4 层）里的原因，而不只取最外层：消息为空时用异常类名，
     * 逐条脱敏、去重后以「 · 」连接。
     */
    private fun withCauses(error: Throwable): String {
        val parts = ArrayList<String>(4)
        var cursor: Throwable? = error
        var depth = 0
        // The walk stops after four throwables even if the chain goes deeper, which also ends a
        // chain that loops.
        while (cursor != null && depth < 4) {
            // A throwable whose message is null or blank is represented by its simple class name
            // instead.
            val own = cursor.message?.takeIf { it.isNotBlank() } ?: cursor.javaClass.simpleName
            val piece = Redaction.text(own)
            // Duplicates are checked after each piece passes through Redaction.text, so a wrapper
            // that repeats its cause's message adds nothing.
            if (piece !in parts) parts += piece
            cursor = cursor.cause
            depth++
        }
        // For example, an outer message A over a cause with a blank message of type IOException
        // gives "A · IOException".
        return parts.joinToString(" · ")
    }

    /**
     * 按消息里的 HTTP 状态（403 / 401）追加排障提示；其他情况为空串。
     */
    private fun rejectionHint(message: String): String =
        when {
            // The 403 case is checked first, so text containing both statuses gets only the 403
            // hint.
            message.contains("HTTP_STATUS 403") ->
                "（已去掉适配器头重试过一次；403 多是源站节点不认这次访问——该集可能不在这个节点，" +
                    "或当前网络出口（代理/VPN）被限。关掉代理再试，或换一条线路）"
            // 401：多为鉴权过期，引导换线路或刷新地址。
            message.contains("HTTP_STATUS 401") ->
                "（已去掉适配器头重试过一次；401 多为鉴权过期，换线路或重进详情页刷新地址）"
            else -> ""
        }

    /** 把一次播放错误映射成可操作文案。 */
    fun describe(error: PlaybackException): PlaybackFailure {
        // The fallback texts below are used only when this flattened text is empty.
        val message = withCauses(error)

        // 安全拦截：原因文本原样给出，而不是一句泛泛的"播放失败"。
        if (SECURITY_MARKERS.any { it in message }) {
            // The security check runs before the error-code switch, so a marked message overrides
            // every code. REDIRECT_ is a prefix and matches any tag that starts with it.
            return PlaybackFailure(
                title = "已被安全策略拦截",
                detail = message,
                retryable = false,
            )
        }

        // Network, HTTP status, not-found, decode-failure and unlisted codes are marked retryable.
        // Permission, cleartext, unsupported and malformed ones are not.
        return when (error.errorCode) {
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
            ->
                PlaybackFailure(
                    title = "网络连接失败",
                    detail = message.ifEmpty { "无法连接播放服务器，请检查网络或换线路" },
                    retryable = true,
                )
            // The hint is appended even when the detail comes from the fallback text, and it is
            // empty unless a 403 or 401 status line appears.
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ->
                PlaybackFailure(
                    title = "服务器拒绝请求",
                    detail = (message.ifEmpty { "播放地址返回了错误状态码" }) + rejectionHint(message),
                    retryable = true,
                )
            PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND,
            ->
                PlaybackFailure(
                    title = "播放地址失效",
                    detail = message.ifEmpty { "资源不存在或已过期" },
                    retryable = true,
                )
            // Not retryable, because repeating the same request meets the same permission refusal.
            PlaybackException.ERROR_CODE_IO_NO_PERMISSION ->
                PlaybackFailure(
                    title = "没有访问权限",
                    detail = message.ifEmpty { "服务器拒绝了访问" },
                    retryable = false,
                )
            PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED ->
                PlaybackFailure(
                    title = "不安全的明文连接",
                    detail = message.ifEmpty { "该地址使用 HTTP，已被系统拦截" },
                    retryable = false,
                )
            // Container, manifest and decoder support problems are grouped together, since none of
            // them change on retry.
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED,
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
            ->
                PlaybackFailure(
                    title = "格式不受支持",
                    detail = message.ifEmpty { "当前设备无法解码该媒体" },
                    retryable = false,
                )
            // Malformed manifests or containers stay unparseable on a second attempt, so they are
            // not retryable.
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
            ->
                PlaybackFailure(
                    title = "媒体格式异常",
                    detail = message.ifEmpty { "播放列表或容器无法解析" },
                    retryable = false,
                )
            // Unlike the unsupported-format group, a decoding failure is marked retryable.
            PlaybackException.ERROR_CODE_DECODING_FAILED ->
                PlaybackFailure(
                    title = "解码失败",
                    detail = message.ifEmpty { "媒体数据损坏或解码器异常" },
                    retryable = true,
                )
            else ->
                PlaybackFailure(
                    title = "播放失败",
                    detail = message.ifEmpty { "错误码 ${error.errorCode}" },
                    retryable = true,
                )
        }
    }
}
