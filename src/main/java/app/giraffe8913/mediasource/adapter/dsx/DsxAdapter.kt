/*
 * The built-in engine for the CMS video API: one endpoint, the spec's baseUrl, taking ac=detail,
 * pg (page from 1), t (category id), wd (keyword) and ids (video ids), and answering
 * {"pagecount", "list": [...], "class": [...]}. It runs a JsonAdapter over a fixed json spec for
 * that API, made from the dsx spec's identity, hosts, headers and page size; its source is the one
 * SpecParser builds for the dsx spec.
 */
package app.giraffe8913.mediasource.adapter.dsx

import app.giraffe8913.mediasource.adapter.SourceAdapter
import app.giraffe8913.mediasource.adapter.json.AdapterSpec
import app.giraffe8913.mediasource.adapter.json.CategoryMapping
import app.giraffe8913.mediasource.adapter.json.DetailFormat
import app.giraffe8913.mediasource.adapter.json.DetailMapping
import app.giraffe8913.mediasource.adapter.json.EndpointSpec
import app.giraffe8913.mediasource.adapter.json.EndpointsSpec
import app.giraffe8913.mediasource.adapter.json.FieldSelector
import app.giraffe8913.mediasource.adapter.json.JsonAdapter
import app.giraffe8913.mediasource.adapter.json.MappingSpec
import app.giraffe8913.mediasource.adapter.json.PaginationSpec
import app.giraffe8913.mediasource.adapter.json.PaginationType
import app.giraffe8913.mediasource.adapter.json.PlaybackSpec
import app.giraffe8913.mediasource.adapter.json.SpecParser
import app.giraffe8913.mediasource.model.Source
import app.giraffe8913.mediasource.net.HttpConfig
import app.giraffe8913.mediasource.net.HttpTransport

class DsxAdapter(
    spec: AdapterSpec,
    transport: HttpTransport,
    config: HttpConfig = HttpConfig.DEFAULT,
) : SourceAdapter by JsonAdapter(cmsSpec(spec), transport, config) {

    override val source: Source = SpecParser.buildSource(spec)

    private companion object {
        private fun query(vararg params: Pair<String, String>) = EndpointSpec(params = mapOf(*params))

        private fun field(path: String) = FieldSelector.Single(path)

        /** The json spec for the CMS video API, with the dsx spec's identity and limits. */
        fun cmsSpec(spec: AdapterSpec): AdapterSpec = AdapterSpec(
            schemaVersion = 1,
            id = spec.id,
            name = spec.name,
            version = spec.version,
            baseUrl = spec.baseUrl,
            allowedHosts = spec.allowedHosts,
            origin = spec.origin,
            note = spec.note,
            verified = spec.verified,
            pageSize = spec.pageSize,
            headers = spec.headers,
            endpoints = EndpointsSpec(
                home = query("ac" to "detail", "pg" to "\${page}"),
                categories = query("ac" to "detail"),
                list = query("ac" to "detail", "t" to "\${categoryId}", "pg" to "\${page}"),
                search = query("ac" to "detail", "wd" to "\${keyword}", "pg" to "\${page}"),
                detail = query("ac" to "detail", "ids" to "\${videoId}"),
            ),
            mapping = MappingSpec(
                listPath = "\$.list",
                categoryPath = "\$.class",
                video = mapOf(
                    "id" to field("\$.vod_id"),
                    "title" to field("\$.vod_name"),
                    "cover" to field("\$.vod_pic"),
                    "remarks" to field("\$.vod_remarks"),
                    "year" to field("\$.vod_year"),
                    "area" to field("\$.vod_area"),
                    "description" to field("\$.vod_content"),
                ),
                category = CategoryMapping(field("\$.type_id"), field("\$.type_name")),
                detail = DetailMapping(
                    format = DetailFormat.CMS,
                    videoPath = "\$.list[0]",
                    lineNames = field("\$.vod_play_from"),
                    lineUrls = field("\$.vod_play_url"),
                ),
            ),
            pagination = PaginationSpec(type = PaginationType.PAGE, param = "pg", totalPagesPath = "\$.pagecount"),
            playback = PlaybackSpec(),
            engine = "json",
            strictAllowlist = spec.strictAllowlist,
        )
    }
}
