/*
 * A parsed spec.json: the fields SpecParser.parse reads, as it passes them.
 */
package app.giraffe8913.mediasource.adapter.json

data class AdapterSpec(
    val schemaVersion: Int,
    val id: String,
    val name: String,
    val version: String,
    val baseUrl: String,
    val allowedHosts: List<String>,
    val origin: String?,
    val note: String?,
    val verified: Boolean,
    val pageSize: Int,
    val headers: Map<String, String>,
    val endpoints: EndpointsSpec,
    val mapping: MappingSpec,
    val pagination: PaginationSpec,
    val playback: PlaybackSpec,
    val engine: String,
    val strictAllowlist: Boolean,
) {
    companion object {
        /** The engines a spec may name. */
        val ENGINES = setOf("json", "dsx")
    }
}
