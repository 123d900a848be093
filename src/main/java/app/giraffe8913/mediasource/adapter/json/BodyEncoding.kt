package app.giraffe8913.mediasource.adapter.json

/** How an endpoint's body members are encoded. */
enum class BodyEncoding { QUERY, FORM, JSON }
