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

/*
 * Adds extractors over Outcome: an Ok check, a nullable value or error, and a throwing unwrap.
 */

// 安全提取扩展函数

fun Outcome<*>.isOk(): Boolean = this is Outcome.Ok

/**
 * When T is nullable, an Ok holding null also yields null, the same as an Err.
 */
fun <T> Outcome<T>.valueOrNull(): T? = if (this is Outcome.Ok) value else null

fun <T> Outcome<T>.errorOrNull(): Outcome.Err? = if (this is Outcome.Err) this else null

/**
 * On Err, error() throws IllegalStateException with the code and message.
 */
fun <T> Outcome<T>.valueOrThrow(): T =
    when (this) {
        is Outcome.Ok -> value
        is Outcome.Err -> error("expected Ok but was Err($code): $message")
    }
