/*
 * Models a result as Ok with a value or Err with a code and message.
 */
package app.giraffe8913.mediasource.model

/**
 * 操作结果：成功 [Ok] 或失败 [Err]。
 */
sealed interface Outcome<out T> {
    data class Ok<T>(val value: T) : Outcome<T>

    /**
     * Err is Outcome<Nothing>, so through the out variance it fits any Outcome<T>.
     */
    data class Err(val code: ErrorCode, val message: String) : Outcome<Nothing>
}
