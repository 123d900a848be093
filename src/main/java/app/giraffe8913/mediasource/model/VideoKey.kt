/*
 * Builds a key by checking the source id and a trimmed remote id and joining them as
 * sourceId:remoteId; the accessors split raw back at its first colon.
 */
package app.giraffe8913.mediasource.model

/**
 * 全局唯一 id：`{sourceId}:{remoteId}`。
 *
 * 统一走 [of] 校验：sourceId 形态须合法，remoteId 须非空、长度受限、无控制
 * 字符。非法输入返回 Err。
 */
@JvmInline
value class VideoKey(val raw: String) {

    /**
     * Both getters split at the first colon, so "a:b:c" gives sourceId "a" and remoteId "b:c".
     */
    val sourceId: String get() = raw.substringBefore(':')
    val remoteId: String get() = raw.substringAfter(':')

    /** The text form `sourceId:remoteId` that stores keep and openDetailByRecord splits. */
    override fun toString(): String = raw

    companion object {
        /** remoteId 单段最大长度。 */
        const val MAX_REMOTE_LENGTH = 256

        fun of(sourceId: String, remoteId: String): Outcome<VideoKey> {
            if (!isValidSourceId(sourceId)) {
                return Outcome.Err(ErrorCode.MISSING_FIELD, "invalid sourceId: '$sourceId'")
            }
            // Trimming comes before the length check, so surrounding whitespace does not count
            // toward 256.
            val r = remoteId.trim()
            if (r.isEmpty()) return Outcome.Err(ErrorCode.MISSING_FIELD, "remoteId is blank")
            if (r.length > MAX_REMOTE_LENGTH) {
                return Outcome.Err(ErrorCode.MISSING_FIELD, "remoteId too long: ${r.length}")
            }
            if (r.any { it.code < 0x20 }) {
                return Outcome.Err(ErrorCode.MISSING_FIELD, "remoteId contains control characters")
            }
            return Outcome.Ok(VideoKey("$sourceId:$r"))
        }
    }
}
