/*
 * Adds extractors over Outcome: an Ok check, a nullable value or error, and a throwing unwrap.
 */
@file:JvmName("OutcomeKt")

package app.giraffe8913.mediasource.model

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
