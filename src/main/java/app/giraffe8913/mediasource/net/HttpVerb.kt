package app.giraffe8913.mediasource.net

/** The HTTP verbs supported by [HttpTransport]. */
enum class HttpVerb { GET, POST }
