/*
 * Enumerates six capability kinds, from HOME through PLAY, with no attached data.
 */
package app.giraffe8913.mediasource.model

enum class Capability { HOME, CATEGORIES, LIST, SEARCH, DETAIL, PLAY }
