/*
 * Merges the header maps of a spec for one use. Layers are applied in order and a later layer
 * wins; names are compared case-insensitively and the winning spelling is kept.
 */
package app.giraffe8913.mediasource.adapter.json

import app.giraffe8913.mediasource.model.PlayRequest

object HeaderMerger {

    /** Spec headers, then the endpoint's. */
    fun forEndpoint(spec: AdapterSpec, ep: EndpointSpec): Map<String, String> =
        merge(spec.headers, ep.headers)

    /** Spec headers, then playback headers, then the episode's. */
    fun forPlayer(spec: AdapterSpec, req: PlayRequest): Map<String, String> =
        merge(spec.headers, spec.playback.headers, req.episodeHeaders)

    /** The endpoint's headers, then the episode's resolve headers. */
    fun forResolve(spec: AdapterSpec, ep: EndpointSpec, req: PlayRequest): Map<String, String> =
        merge(forEndpoint(spec, ep), req.episodeResolveHeaders)

    private fun merge(vararg layers: Map<String, String>): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        for (layer in layers) {
            for ((name, value) in layer) {
                out.keys.removeAll { it.equals(name, ignoreCase = true) }
                out[name] = value
            }
        }
        return out
    }
}
