/*
 * Failure codes carried by Outcome.Err; DetailConsistency reports a key mismatch as PARSE_ERROR.
 */
package app.giraffe8913.mediasource.model

/** 失败错误码。 */
enum class ErrorCode {
    NETWORK,
    TIMEOUT,
    HOST_BLOCKED,
    HTTP_STATUS,
    PARSE_ERROR,
    MISSING_FIELD,
    INVALID_REQUEST,
    NOT_SUPPORTED,
    EMPTY_RESULT,
    PLAYBACK_UNSUPPORTED,
    EXPIRED,
}
