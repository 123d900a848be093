package app.giraffe8913.mediasource.adapter.json

/** Detail line format. */
enum class DetailFormat { CMS, ARRAY }
