/*
 * Works out which capabilities an adapter spec supports by checking its endpoints, mappings and
 * playback settings, without running any request. derive is the central check, and detailDerivable
 * and variablesUsed feed it. warnings reruns derive to flag endpoints that are present but yield
 * no capability. The object holds no state, so its methods can be called in any order.
 */
package app.giraffe8913.mediasource.adapter.json

import app.giraffe8913.mediasource.model.Capability
import app.giraffe8913.mediasource.model.valueOrNull

/**
 * Derives capabilities from the structured fields of an [AdapterSpec].
 */
object CapabilityResolver {

    /** The `${var}` names a request refers to anywhere (path, params, body, headers). */
    fun variablesUsed(endpoint: EndpointSpec?): Set<String> {
        if (endpoint == null) return emptySet()
        // A LinkedHashSet keeps first-seen order and drops duplicates, so a `${keyword}` used in
        // both path and params appears once.
        val out = LinkedHashSet<String>()
        fun collect(raw: String) {
            // A template that fails to scan adds nothing, so a malformed string hides its
            // variables instead of raising an error.
            Template.scan(raw).valueOrNull()?.let { out.addAll(it) }
        }
        collect(endpoint.path)
        endpoint.params.values.forEach { collect(it) }
        endpoint.body.values.forEach { collect(it) }
        endpoint.headers.values.forEach { collect(it) }
        return out
    }

    /**
     * Whether DETAIL is derivable: a detail endpoint, a detail mapping, a valid
     * video source, and a complete line block for the authored format.
     */
    fun detailDerivable(spec: AdapterSpec): Boolean {
        spec.endpoints.detail ?: return false
        val mapping = spec.mapping.detail ?: return false
        // An empty videoPath is accepted; only a non-empty path has to be valid.
        if (mapping.videoPath.isNotEmpty() && !JsonPath.isValid(mapping.videoPath)) return false
        return when (mapping.format) {
            DetailFormat.CMS -> mapping.lineUrls != null
            DetailFormat.ARRAY -> mapping.linesPath != null && mapping.lineEpisodes != null
        }
    }

    fun derive(spec: AdapterSpec): Set<Capability> {
        val caps = LinkedHashSet<Capability>()
        // A title mapping is required by HOME, LIST and SEARCH alike.
        val mapsTitle = spec.mapping.video.containsKey("title")

        // HOME needs no endpoint, and an empty listPath is accepted just like an empty videoPath
        // in detailDerivable.
        if (mapsTitle && (spec.mapping.listPath.isEmpty() || JsonPath.isValid(spec.mapping.listPath))) {
            caps.add(Capability.HOME)
        }
        if (spec.endpoints.categories != null &&
            spec.mapping.categoryPath != null &&
            JsonPath.isValid(spec.mapping.categoryPath) &&
            spec.mapping.category != null
        ) {
            caps.add(Capability.CATEGORIES)
        }
        // LIST needs the endpoint to reference `${categoryId}` in its path, params, body or
        // headers; e.g. path "/list/${categoryId}" qualifies, but a fixed path does not.
        if (spec.endpoints.list != null && mapsTitle &&
            "categoryId" in variablesUsed(spec.endpoints.list)
        ) {
            caps.add(Capability.LIST)
        }
        if (spec.endpoints.search != null && mapsTitle &&
            "keyword" in variablesUsed(spec.endpoints.search)
        ) {
            caps.add(Capability.SEARCH)
        }

        val detailOk = detailDerivable(spec)
        if (detailOk) caps.add(Capability.DETAIL)

        // PLAY always depends on DETAIL, and RESOLVE also needs a play endpoint and a non-blank
        // urlPath.
        val playOk = when (spec.playback.mode) {
            PlaybackMode.INLINE -> detailOk
            PlaybackMode.RESOLVE ->
                detailOk && spec.endpoints.play != null &&
                    !spec.playback.urlPath.isNullOrBlank()
        }
        if (playOk) caps.add(Capability.PLAY)
        return caps
    }

    /**
     * Warnings for endpoints that are present but whose capability cannot be
     * derived from the rest of the spec.
     */
    fun warnings(spec: AdapterSpec): List<SpecError> {
        val out = mutableListOf<SpecError>()
        // Warnings come from the same derive rules, so they cannot disagree with it; DETAIL and
        // PLAY never produce a warning here.
        val derived = derive(spec)
        if (spec.endpoints.categories != null && Capability.CATEGORIES !in derived) {
            out.add(SpecError.warn("mapping.category", "CAPABILITY_UNDERIVABLE",
                "categories endpoint exists but mapping.category/path is incomplete"))
        }
        if (spec.endpoints.list != null && Capability.LIST !in derived) {
            out.add(SpecError.warn("endpoints.list", "CAPABILITY_UNDERIVABLE",
                "list endpoint exists but does not consume \${categoryId}"))
        }
        if (spec.endpoints.search != null && Capability.SEARCH !in derived) {
            out.add(SpecError.warn("endpoints.search", "CAPABILITY_UNDERIVABLE",
                "search endpoint exists but does not consume \${keyword}"))
        }
        return out
    }
}
