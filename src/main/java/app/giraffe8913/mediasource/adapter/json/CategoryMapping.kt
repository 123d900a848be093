/*
 * Pairs the selectors that read a category's id and name.
 */
package app.giraffe8913.mediasource.adapter.json

data class CategoryMapping(val id: FieldSelector, val name: FieldSelector)
