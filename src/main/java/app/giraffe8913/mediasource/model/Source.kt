/*
 * Describes a media source by its identity, version, base URL, permitted hosts, type, capabilities
 * and pagination, plus an optional origin, note and verification flag.
 */
package app.giraffe8913.mediasource.model

data class Source(
    val id: String,
    val name: String,
    val version: String,
    val baseUrl: String,
    val allowedHosts: List<String>,
    val sourceType: SourceType,
    val capabilities: Set<Capability>,
    val pagination: Pagination,
    val origin: String? = null,
    val note: String? = null,
    val verified: Boolean = false,
)
