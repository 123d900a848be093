package app.giraffe8913.mediasource.adapter.json

/** Page mode without a total: COUNT assumes more while a page is full, NONE assumes no more. */
enum class HasMoreGuess { COUNT, NONE }
