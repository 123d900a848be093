/*
 * One category of a source: the id its list endpoint takes and the name shown for it.
 */
package app.giraffe8913.mediasource.model

data class Category(val id: String, val name: String)
