/*
 * Selects the PaginationBuilder branch and the PageRequest kind it accepts.
 */
package app.giraffe8913.mediasource.adapter.json

enum class PaginationType { PAGE, CURSOR, NONE }
