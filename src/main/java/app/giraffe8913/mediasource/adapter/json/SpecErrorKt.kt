/*
 * Filters error lists by severity; WARN entries never count, so a list holding only warnings makes
 * hasErrors false.
 */
@file:JvmName("SpecErrorKt")

package app.giraffe8913.mediasource.adapter.json

/** Convenience filters over a list of [SpecError]s. */
fun List<SpecError>.hasErrors(): Boolean = any { it.level == SpecLevel.ERROR }

fun List<SpecError>.onlyErrors(): List<SpecError> = filter { it.level == SpecLevel.ERROR }
