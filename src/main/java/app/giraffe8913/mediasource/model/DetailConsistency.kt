/*
 * Checks that a returned detail carries exactly the key it was requested with, and turns any
 * mismatch into a PARSE_ERROR Outcome.
 */
package app.giraffe8913.mediasource.model

/**
 * Detail 数据契约的运行时自检。`detail.videoKey` 必须与请求的 [VideoKey] 完全一致。
 */
object DetailConsistency {
    fun verify(
        requested: VideoKey,
        detail: VideoDetail,
    ): Outcome<VideoDetail> =
        if (detail.videoKey == requested) {
            Outcome.Ok(detail)
        } else {
            // Both keys go into the message, so a mismatch shows what was asked for and what came
            // back.
            Outcome.Err(
                ErrorCode.PARSE_ERROR,
                "VIDEO_KEY_MISMATCH: requested=$requested, got=${detail.videoKey}",
            )
        }
}
