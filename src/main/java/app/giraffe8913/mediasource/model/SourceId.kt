/*
 * The source id rule: lower-case letters and digits in dash-separated groups, starting with a
 * letter, 2 to 32 characters long.
 */
@file:JvmName("SourceIdKt")

package app.giraffe8913.mediasource.model

private val SOURCE_ID = Regex("^[a-z][a-z0-9]*(-[a-z0-9]+)*$")

fun isValidSourceId(id: String): Boolean = id.length in 2..32 && SOURCE_ID.matches(id)
