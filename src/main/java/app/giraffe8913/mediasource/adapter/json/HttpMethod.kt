package app.giraffe8913.mediasource.adapter.json

/** An endpoint's request method. */
enum class HttpMethod { GET, POST }
