/*
 * Turns spec.json text into an AdapterSpec, collecting every validation problem into one error
 * list instead of throwing, and turns a finished spec into a registrable Source. parse reads the
 * top-level scalars directly. It hands each nested object to a parse* helper, and all of them
 * append to the same mutable errors list, with each problem located by a dotted JSON path. Helpers
 * fall back to defaults after an error, so one bad field never stops the rest from being checked.
 * unknownKeys, stringMap and stringArray are the shared building blocks. buildSource only reads
 * the spec and never looks at the errors.
 */
package app.giraffe8913.mediasource.adapter.json

import app.giraffe8913.mediasource.model.Capability
import app.giraffe8913.mediasource.model.Pagination
import app.giraffe8913.mediasource.model.PaginationMode
import app.giraffe8913.mediasource.model.Protocol
import app.giraffe8913.mediasource.model.Source
import app.giraffe8913.mediasource.model.SourceType
import org.json.JSONArray
import org.json.JSONObject
import java.util.LinkedHashMap

/**
 * JSON-Spec 的解析 + 校验 + 转 [Source]。
 *
 * 设计原则:
 *  - 未知字段一律列入 errors,以 JSON 点路径定位(如 `mapping.video.titel`)。
 *  - 单个字段类型错(如 headers 里的非标量值)也进 errors。
 *  - [parse] 不抛:JSON 损坏也返回 errors(code=JSON_INVALID)。
 */
object SpecParser {

    /**
     * These key sets are the whitelists passed to unknownKeys. A new spec field must be added here
     * as well as read below, or every spec using it gets an UNKNOWN_FIELD error even though the
     * value is parsed.
     */
    private val TOP_KEYS = setOf(
        "schemaVersion", "id", "name", "version", "baseUrl", "allowedHosts",
        "origin", "note", "verified", "pageSize", "headers", "endpoints", "mapping",
        "pagination", "playback", "engine", "strictAllowlist",
    )
    private val ENDPOINT_KEYS = setOf("method", "path", "encoding", "params", "body", "headers")
    /**
     * Names the endpoint slots. Only home is required by parseEndpoints; the rest are optional.
     */
    private val ENDPOINTS_KEYS = setOf("home", "categories", "list", "search", "detail", "play")
    private val MAPPING_KEYS = setOf("listPath", "categoryPath", "video", "category", "detail")
    /**
     * Checked inline in parseMapping rather than through unknownKeys, so an unknown video field
     * gets the fixed message "unknown video field" and is skipped before any selector parsing.
     */
    private val VIDEO_KEYS = setOf("id", "title", "cover", "remarks", "year", "area", "genres", "description")
    private val CATEGORY_KEYS = setOf("id", "name")
    private val DETAIL_KEYS = setOf(
        "format", "videoPath", "lineNames", "lineUrls", "lineSplit", "episodeSplit", "nameUrlSplit",
        "linesPath", "lineName", "lineEpisodes", "episodeName", "episodeRef",
    )
    private val SELECTOR_KEYS = setOf("path", "type", "split", "default")
    private val PAGINATION_KEYS = setOf(
        "type", "param", "start", "totalPagesPath", "hasMoreGuess", "cursorPath", "hasMorePath", "initialCursor",
    )
    private val PLAYBACK_KEYS = setOf("mode", "urlPath", "headers", "protocol")

    /** 解析并校验。`text` 是 spec.json 的原文。 */
    fun parse(text: String): ParseResult {
        val errors = mutableListOf<SpecError>()
        // JSONObject(text) throws for malformed text and also when the top level is not an object
        // (e.g. "[1]"). Either way the result is a null spec with a single JSON_INVALID error at
        // the empty path, and no other checks run.
        val j = try {
            JSONObject(text)
        } catch (t: Throwable) {
            return ParseResult(null, listOf(SpecError.error("", "JSON_INVALID", t.message ?: "invalid json")))
        }
        // With an empty base, top-level unknown keys are reported by bare name, e.g. "titel"
        // rather than ".titel".
        unknownKeys(j, TOP_KEYS, "", errors)

        // Missing or non-numeric values fall back silently to the default, 0 for schemaVersion and
        // 20 for pageSize, without adding an error.
        val schemaVersion = j.optInt("schemaVersion", 0)
        val id = j.optString("id", "")
        val name = j.optString("name", "")
        val version = j.optString("version", "")
        val baseUrl = j.optString("baseUrl", "")
        // Blank origin and note become null, so an absent key and an empty string mean the same
        // thing downstream.
        val origin = j.optString("origin", "").takeIf { it.isNotBlank() }
        val note = j.optString("note", "").takeIf { it.isNotBlank() }
        val verified = j.optBoolean("verified", false)
        val pageSize = j.optInt("pageSize", 20)
        // engine is "json" both when missing and when blank. Any other value makes buildSource
        // register the spec as a BUILTIN source.
        val engine = j.optString("engine", "json").ifBlank { "json" }

        // A missing headers object is fine and yields an empty map. A missing allowedHosts array
        // is reported as MISSING_FIELD by stringArray.
        val headers = stringMap(j.optJSONObject("headers"), "headers", errors)
        val allowedHosts = stringArray(j.optJSONArray("allowedHosts"), "allowedHosts", errors)
        val strictAllowlist = j.optBoolean("strictAllowlist", false)

        // Among the scalars only baseUrl and id are required; name and version may stay empty.
        if (baseUrl.isBlank()) errors += SpecError.error("baseUrl", "MISSING_FIELD", "baseUrl is required")
        if (id.isBlank()) errors += SpecError.error("id", "MISSING_FIELD", "id is required")

        // Each nested parser returns a usable value even when its section is missing or broken, so
        // the spec below can always be built.
        val endpoints = parseEndpoints(j.optJSONObject("endpoints"), errors)
        val mapping = parseMapping(j.optJSONObject("mapping"), errors)
        val pagination = parsePagination(j.optJSONObject("pagination"), errors)
        val playback = parsePlayback(j.optJSONObject("playback"), errors)

        // The spec is built even when errors is non-empty, so a ParseResult can carry both a
        // partial spec and its errors.
        val spec = AdapterSpec(
            schemaVersion = schemaVersion,
            id = id,
            name = name,
            version = version,
            baseUrl = baseUrl,
            allowedHosts = allowedHosts,
            origin = origin,
            note = note,
            verified = verified,
            pageSize = pageSize,
            headers = headers,
            endpoints = endpoints,
            mapping = mapping,
            pagination = pagination,
            playback = playback,
            engine = engine,
            strictAllowlist = strictAllowlist,
        )
        return ParseResult(spec, errors)
    }

    /** 把 [spec] 转成可注册的 [Source]。 */
    fun buildSource(spec: AdapterSpec): Source {
        // 非 json 引擎:按内置源注册,声明全部能力,按页分页。
        if (spec.engine != "json") {
            // For a non-json engine the endpoints, mapping, pagination and playback sections are
            // ignored. The source declares every Capability entry and always pages by PAGE.
            return Source(
                id = spec.id,
                name = spec.name,
                version = spec.version,
                baseUrl = spec.baseUrl,
                allowedHosts = spec.allowedHosts.toList(),
                sourceType = SourceType.BUILTIN,
                capabilities = Capability.entries.toSet(),
                pagination = Pagination.of(PaginationMode.PAGE),
                origin = spec.origin,
                note = spec.note,
                verified = spec.verified,
            )
        }
        // An exhaustive mapping: NONE becomes ONCE. A new PaginationType value will not compile
        // until it is mapped here.
        val mode = when (spec.pagination.type) {
            PaginationType.PAGE -> PaginationMode.PAGE
            PaginationType.CURSOR -> PaginationMode.CURSOR
            PaginationType.NONE -> PaginationMode.ONCE
        }
        // initialCursor is passed through for every mode, not only CURSOR.
        return Source(
            id = spec.id,
            name = spec.name,
            version = spec.version,
            baseUrl = spec.baseUrl,
            allowedHosts = spec.allowedHosts.toList(),
            sourceType = SourceType.JSON,
            // 能力由规范推导
            capabilities = CapabilityResolver.derive(spec),
            pagination = Pagination.of(mode, spec.pagination.initialCursor),
            origin = spec.origin,
            note = spec.note,
            verified = spec.verified,
        )
    }

    // ---------- endpoints ----------

    private fun parseEndpoints(o: JSONObject?, errors: MutableList<SpecError>): EndpointsSpec {
        // A missing endpoints object still yields an EndpointsSpec holding a default home
        // endpoint, so later code always has a home slot.
        if (o == null) {
            errors += SpecError.error("endpoints", "MISSING_FIELD", "endpoints is required")
            return EndpointsSpec(EndpointSpec())
        }
        unknownKeys(o, ENDPOINTS_KEYS, "endpoints", errors)

        // optJSONObject returns null for a non-object value too. A "home" given as a string is
        // therefore reported as MISSING_FIELD, not INVALID_VALUE, and replaced by a default
        // EndpointSpec.
        val home = o.optJSONObject("home")?.let { parseEndpoint(it, "endpoints.home", errors) }
            ?: EndpointSpec().also {
                errors += SpecError.error("endpoints.home", "MISSING_FIELD", "home endpoint is required")
            }
        // Optional endpoints given with a non-object value are silently treated as absent.
        val categories = o.optJSONObject("categories")?.let { parseEndpoint(it, "endpoints.categories", errors) }
        val list = o.optJSONObject("list")?.let { parseEndpoint(it, "endpoints.list", errors) }
        val search = o.optJSONObject("search")?.let { parseEndpoint(it, "endpoints.search", errors) }
        val detail = o.optJSONObject("detail")?.let { parseEndpoint(it, "endpoints.detail", errors) }
        val play = o.optJSONObject("play")?.let { parseEndpoint(it, "endpoints.play", errors) }
        return EndpointsSpec(home, categories, list, search, detail, play)
    }

    private fun parseEndpoint(o: JSONObject, where: String, errors: MutableList<SpecError>): EndpointSpec {
        unknownKeys(o, ENDPOINT_KEYS, where, errors)
        // Matching is case-insensitive, so "post" is accepted. An unknown method is reported and
        // falls back to GET so parsing continues.
        val method = when (o.optString("method", "GET").uppercase()) {
            "GET" -> HttpMethod.GET
            "POST" -> HttpMethod.POST
            else -> {
                errors += SpecError.error("$where.method", "INVALID_VALUE", "method must be GET or POST")
                HttpMethod.GET
            }
        }
        // A missing or empty encoding becomes null, meaning none was declared. An unknown value is
        // reported and also becomes null.
        val encoding = when (o.optString("encoding", "").lowercase()) {
            "" -> null
            "query" -> BodyEncoding.QUERY
            "form" -> BodyEncoding.FORM
            "json" -> BodyEncoding.JSON
            else -> {
                errors += SpecError.error("$where.encoding", "INVALID_VALUE", "encoding must be query|form|json")
                null
            }
        }
        // path is not validated and may be empty.
        val path = o.optString("path", "")
        return EndpointSpec(
            method = method,
            path = path,
            encoding = encoding,
            params = stringMap(o.optJSONObject("params"), "$where.params", errors),
            body = stringMap(o.optJSONObject("body"), "$where.body", errors),
            headers = stringMap(o.optJSONObject("headers"), "$where.headers", errors),
        )
    }

    // ---------- mapping ----------

    private fun parseMapping(o: JSONObject?, errors: MutableList<SpecError>): MappingSpec {
        if (o == null) {
            errors += SpecError.error("mapping", "MISSING_FIELD", "mapping is required")
            return MappingSpec()
        }
        unknownKeys(o, MAPPING_KEYS, "mapping", errors)

        val video = mutableMapOf<String, FieldSelector>()
        val videoObj = o.optJSONObject("video")
        if (videoObj == null) {
            errors += SpecError.error("mapping.video", "MISSING_FIELD", "mapping.video is required")
        } else {
            // Keys are visited in the object's own iteration order, and only selectors that parse
            // successfully are stored in video.
            val keys = videoObj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                if (k !in VIDEO_KEYS) {
                    errors += SpecError.error("mapping.video.$k", "UNKNOWN_FIELD", "unknown video field")
                    continue
                }
                // get(k) never returns Kotlin null. A JSON null arrives as JSONObject.NULL and
                // ends in parseSelector's "expected string, array or object" branch.
                val sel = parseSelector(videoObj.get(k), "mapping.video.$k", errors)
                if (sel != null) video[k] = sel
            }
        }

        var category: CategoryMapping? = null
        val catObj = o.optJSONObject("category")
        // category is optional, but when it is present both id and name must parse. A missing id
        // reaches parseSelector as null and is reported as INVALID_VALUE, and category then stays
        // null.
        if (catObj != null) {
            unknownKeys(catObj, CATEGORY_KEYS, "mapping.category", errors)
            val cid = parseSelector(catObj.opt("id"), "mapping.category.id", errors)
            val cname = parseSelector(catObj.opt("name"), "mapping.category.name", errors)
            if (cid != null && cname != null) category = CategoryMapping(cid, cname)
        }

        // A detail block with a bad format yields null from parseDetail, so mapping.detail is
        // absent.
        val detailMapping = o.optJSONObject("detail")?.let { parseDetail(it, errors) }
        return MappingSpec(
            listPath = o.optString("listPath", ""),
            categoryPath = o.optString("categoryPath", "").takeIf { it.isNotBlank() },
            video = video,
            category = category,
            detail = detailMapping,
        )
    }

    private fun parseDetail(o: JSONObject, errors: MutableList<SpecError>): DetailMapping? {
        unknownKeys(o, DETAIL_KEYS, "mapping.detail", errors)
        // format has no default. A missing or unknown format returns null at once, so the rest of
        // the detail block is never checked, although its unknown keys were already reported
        // above.
        val format = when (o.optString("format", "").lowercase()) {
            "cms" -> DetailFormat.CMS
            "array" -> DetailFormat.ARRAY
            else -> {
                errors += SpecError.error("mapping.detail.format", "INVALID_VALUE", "format must be cms or array")
                return null
            }
        }
        val videoPath = o.optString("videoPath", "")
        // An empty videoPath is reported, but the DetailMapping is still built with it.
        if (videoPath.isEmpty()) errors += SpecError.error("mapping.detail.videoPath", "MISSING_FIELD", "videoPath is required")
        // The split defaults apply only when the key is absent. "\$\$\$" is three dollar signs in
        // Kotlin and "\$" is one. An explicit "" is kept as an empty separator.
        return DetailMapping(
            format = format,
            videoPath = videoPath,
            lineNames = parseSelectorOrNull(o, "lineNames", "mapping.detail.lineNames", errors),
            lineUrls = parseSelectorOrNull(o, "lineUrls", "mapping.detail.lineUrls", errors),
            lineSplit = o.optString("lineSplit", "\$\$\$"),
            episodeSplit = o.optString("episodeSplit", "#"),
            nameUrlSplit = o.optString("nameUrlSplit", "\$"),
            linesPath = o.optString("linesPath", "").takeIf { it.isNotBlank() },
            lineName = parseSelectorOrNull(o, "lineName", "mapping.detail.lineName", errors),
            lineEpisodes = o.optString("lineEpisodes", "").takeIf { it.isNotBlank() },
            episodeName = parseSelectorOrNull(o, "episodeName", "mapping.detail.episodeName", errors),
            episodeRef = parseSelectorOrNull(o, "episodeRef", "mapping.detail.episodeRef", errors),
        )
    }

    /**
     * Absent keys and JSON nulls return null without an error. Passing them to parseSelector would
     * report "expected string, array or object" for a field that is merely optional.
     */
    private fun parseSelectorOrNull(o: JSONObject, key: String, where: String, errors: MutableList<SpecError>): FieldSelector? {
        if (!o.has(key) || o.isNull(key)) return null
        return parseSelector(o.get(key), where, errors)
    }

    // ---------- selector ----------

    private fun parseSelector(value: Any?, where: String, errors: MutableList<SpecError>): FieldSelector? = when (value) {
        is String -> FieldSelector.Single(value)
        is JSONArray -> {
            // optString turns non-string entries such as numbers into text, and blank entries are
            // dropped silently. For example ["", "a.b", " "] becomes Candidates(["a.b"]), while an
            // all-blank list is reported and yields null.
            val cs = (0 until value.length()).mapNotNull { i ->
                value.optString(i, "").takeIf { it.isNotBlank() }
            }
            if (cs.isEmpty()) { errors += SpecError.error(where, "INVALID_VALUE", "candidate list is empty"); null }
            else FieldSelector.Candidates(cs)
        }
        is JSONObject -> {
            // In the object form, type defaults to "string". An unknown type is reported but falls
            // back to STRING, so the selector is still usable.
            unknownKeys(value, SELECTOR_KEYS, where, errors)
            val path = value.optString("path", "")
            if (path.isBlank()) {
                errors += SpecError.error("$where.path", "MISSING_FIELD", "path is required")
                null
            } else {
                val type = when (value.optString("type", "string").lowercase()) {
                    "string" -> ValueType.STRING
                    "int" -> ValueType.INT
                    "bool" -> ValueType.BOOL
                    "float" -> ValueType.FLOAT
                    else -> {
                        errors += SpecError.error("$where.type", "INVALID_VALUE", "unknown type")
                        ValueType.STRING
                    }
                }
                // Blank split and default become null, so an empty-string default cannot be
                // expressed.
                FieldSelector.Typed(
                    path = path,
                    type = type,
                    split = value.optString("split", "").takeIf { it.isNotBlank() },
                    default = value.optString("default", "").takeIf { it.isNotBlank() },
                )
            }
        }
        else -> {
            // Numbers, booleans, JSONObject.NULL and a Kotlin null from opt all land here.
            errors += SpecError.error(where, "INVALID_VALUE", "expected string, array or object")
            null
        }
    }

    // ---------- pagination / playback ----------

    private fun parsePagination(o: JSONObject?, errors: MutableList<SpecError>): PaginationSpec {
        // A missing pagination object gives NONE, which buildSource maps to ONCE.
        if (o == null) {
            errors += SpecError.error("pagination", "MISSING_FIELD", "pagination is required")
            return PaginationSpec(PaginationType.NONE)
        }
        unknownKeys(o, PAGINATION_KEYS, "pagination", errors)
        // type has no default: a missing type is reported like an invalid one and falls back to
        // NONE.
        val type = when (o.optString("type", "").lowercase()) {
            "page" -> PaginationType.PAGE
            "cursor" -> PaginationType.CURSOR
            "none" -> PaginationType.NONE
            else -> {
                errors += SpecError.error("pagination.type", "INVALID_VALUE", "type must be page|cursor|none")
                PaginationType.NONE
            }
        }
        // hasMoreGuess defaults to count when absent. An unknown value is reported and also
        // becomes COUNT.
        val hasMoreGuess = when (o.optString("hasMoreGuess", "count").lowercase()) {
            "count" -> HasMoreGuess.COUNT
            "none" -> HasMoreGuess.NONE
            else -> {
                errors += SpecError.error("pagination.hasMoreGuess", "INVALID_VALUE", "hasMoreGuess must be count|none")
                HasMoreGuess.COUNT
            }
        }
        return PaginationSpec(
            type = type,
            param = o.optString("param", "").takeIf { it.isNotBlank() },
            start = o.optInt("start", 1),
            totalPagesPath = o.optString("totalPagesPath", "").takeIf { it.isNotBlank() },
            hasMoreGuess = hasMoreGuess,
            cursorPath = o.optString("cursorPath", "").takeIf { it.isNotBlank() },
            hasMorePath = o.optString("hasMorePath", "").takeIf { it.isNotBlank() },
            // 区分缺字段/null(→ null)与显式给出的值(含空串 "",原样保留)
            initialCursor = if (o.has("initialCursor") && !o.isNull("initialCursor"))
                o.optString("initialCursor", "") else null,
        )
    }

    private fun parsePlayback(o: JSONObject?, errors: MutableList<SpecError>): PlaybackSpec {
        if (o == null) {
            errors += SpecError.error("playback", "MISSING_FIELD", "playback is required")
            return PlaybackSpec()
        }
        unknownKeys(o, PLAYBACK_KEYS, "playback", errors)
        // mode has no default. A missing or unknown mode is reported and treated as INLINE.
        val mode = when (o.optString("mode", "").lowercase()) {
            "inline" -> PlaybackMode.INLINE
            "resolve" -> PlaybackMode.RESOLVE
            else -> {
                errors += SpecError.error("playback.mode", "INVALID_VALUE", "mode must be inline|resolve")
                PlaybackMode.INLINE
            }
        }
        val protocol = when (o.optString("protocol", "auto").lowercase()) {
            "hls" -> Protocol.HLS
            "dash" -> Protocol.DASH
            "mp4" -> Protocol.MP4
            // 其余取值(含默认的 "auto")→ UNKNOWN,不报错
            else -> Protocol.UNKNOWN
        }
        return PlaybackSpec(
            mode = mode,
            urlPath = o.optString("urlPath", "").takeIf { it.isNotBlank() },
            headers = stringMap(o.optJSONObject("headers"), "playback.headers", errors),
            protocol = protocol,
        )
    }

    // ---------- helpers ----------

    /** 未知字段按 JSON 点路径定位。base='' 为顶层。 */
    private fun unknownKeys(o: JSONObject, allowed: Set<String>, base: String, errors: MutableList<SpecError>) {
        // Unknown keys are only reported, never removed. The callers read known keys only, so the
        // extra values have no other effect.
        val keys = o.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            if (k !in allowed) {
                // Builds the dotted location, e.g. base "mapping.video" and key "titel" give
                // "mapping.video.titel".
                val path = if (base.isEmpty()) k else "$base.$k"
                errors += SpecError.error(path, "UNKNOWN_FIELD", "unknown field '$k'")
            }
        }
    }

    /**
     * Scalar values are stringified, and nested objects or arrays are reported and left out. For
     * example {"X-A":1,"X-B":{"c":2}} gives {"X-A":"1"} plus an error at where.X-B. LinkedHashMap
     * keeps the keys in the order they were iterated.
     */
    private fun stringMap(o: JSONObject?, where: String, errors: MutableList<SpecError>): Map<String, String> {
        if (o == null) return emptyMap()
        val out = LinkedHashMap<String, String>()
        val keys = o.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            when (val v = o.get(k)) {
                is JSONObject, is JSONArray -> errors += SpecError.error("$where.$k", "INVALID_VALUE", "expected scalar value")
                else -> out[k] = v?.toString() ?: ""
            }
        }
        return out
    }

    /**
     * A missing array counts as MISSING_FIELD, so this helper suits required lists only, as
     * allowedHosts is.
     */
    private fun stringArray(array: JSONArray?, where: String, errors: MutableList<SpecError>): List<String> {
        if (array == null) {
            errors += SpecError.error(where, "MISSING_FIELD", "$where is required")
            return emptyList()
        }
        val out = ArrayList<String>(array.length())
        for (i in 0 until array.length()) {
            val v = array.optString(i, "")
            // Errors use the source index, e.g. allowedHosts[1], but kept entries are compacted.
            // Indices in the returned list can therefore differ from those in the JSON.
            if (v.isBlank()) errors += SpecError.error("$where[$i]", "INVALID_VALUE", "empty entry") else out += v
        }
        return out
    }
}
