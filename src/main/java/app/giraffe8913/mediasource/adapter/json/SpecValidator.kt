/*
 * Validates an adapter spec and collects every diagnostic instead of stopping at the first
 * problem. validate runs the checks in a fixed order. Each check appends errors or warnings to one
 * shared mutable list, and validate returns that list. The host check parses the allow entries
 * once and reuses them for the baseUrl reachability test and the private-address test. The detail,
 * paging and template checks read the variables each endpoint template uses through
 * CapabilityResolver.variablesUsed or Template.scan.
 */
package app.giraffe8913.mediasource.adapter.json

import app.giraffe8913.mediasource.model.errorOrNull
import app.giraffe8913.mediasource.model.isValidSourceId
import app.giraffe8913.mediasource.model.valueOrNull
import app.giraffe8913.mediasource.security.AllowTarget
import app.giraffe8913.mediasource.security.HostSyntax
import app.giraffe8913.mediasource.security.IpAddress

/**
 * 适配书校验。
 * 纯函数：返回全部诊断，不在第一个错误处停止；无 android.* 依赖。
 * 返回值即诊断列表（错误 + 警告）。
 */
object SpecValidator {

    /** 翻页变量名。 */
    private val PAGING_VARS = setOf("page", "cursor")

    /**
     * Errors and warnings come back in one list, in the order the checks ran. Callers tell them
     * apart only by whether an entry was built with SpecError.error or SpecError.warn.
     */
    fun validate(spec: AdapterSpec): List<SpecError> {
        // Every check writes into this single list, so later checks never see or undo earlier
        // diagnostics.
        val errors = mutableListOf<SpecError>()

        // 1. 基础字段
        checkBasics(spec, errors)

        // 2. baseUrl + allowedHosts
        checkBaseUrlAndHosts(spec, errors)

        // 3. engine（现阶段只有 json）
        if (spec.engine != "json") {
            checkEngine(spec, errors)
            // Any engine other than json returns here. Field-path, detail, paging, template and
            // capability diagnostics are then skipped, and only basic, host and engine results are
            // reported.
            return errors
        }

        // 4. 字段路径 + 字段选择器
        checkMapping(spec, errors)
        checkPaths(spec, errors)

        // 5. detail 一致性（含跨级依赖：play 用 episodeRef/videoId、resolve 模式）
        checkDetail(spec, errors)

        // 6. paging（按模板出现的变量规则）
        checkPaging(spec, errors)

        // 7. 模板占位符：已闭合且为已知变量
        checkTemplates(spec, errors)

        // 8. 能力一致性警告
        errors += CapabilityResolver.warnings(spec)

        // Capability warnings are appended last, after every structural error.
        return errors
    }

    // --- 基础字段 ---

    private fun checkBasics(spec: AdapterSpec, errors: MutableList<SpecError>) {
        // Only the exact value 1 is accepted; 0, 2 or any other number is an error.
        if (spec.schemaVersion != 1) {
            errors += SpecError.error("schemaVersion", "SCHEMA_VERSION_INVALID", "must be 1")
        }
        // The pattern in the message only describes the rule; the decision itself comes from
        // isValidSourceId.
        if (!isValidSourceId(spec.id)) {
            errors += SpecError.error(
                "id", "ID_INVALID",
                "must match ^[a-z][a-z0-9]*(-[a-z0-9]+)*$, length 2..32, no underscore",
            )
        }
        // isBlank treats a whitespace-only name or version the same as an empty one.
        if (spec.name.isBlank()) errors += SpecError.error("name", "MISSING_FIELD", "name is required")
        if (spec.version.isBlank()) errors += SpecError.error("version", "MISSING_FIELD", "version is required")
    }

    private fun checkEngine(spec: AdapterSpec, errors: MutableList<SpecError>) {
        // A known engine that is not json gets no error here, although validate still returns
        // early for it.
        if (spec.engine !in AdapterSpec.ENGINES) {
            errors += SpecError.error(
                "engine", "ENGINE_UNSUPPORTED", "unknown engine '${spec.engine}'",
            )
        }
    }

    // --- 主机 ---

    private fun checkBaseUrlAndHosts(spec: AdapterSpec, errors: MutableList<SpecError>) {
        val parsedBase = HostSyntax.parseBaseUrl(spec.baseUrl)
        val baseHost: HostSyntax.BaseUrl? = parsedBase.valueOrNull()
        // If baseUrl fails to parse, the allow entries are still parsed one by one, using 443 as
        // the default port.
        val defaultPort = if (baseHost != null) HostSyntax.defaultPort(baseHost.scheme) else 443
        parsedBase.errorOrNull()?.let {
            // codeOf takes the text before the first ':' as the code. For example, "X: bad" gives
            // "X". A message with no colon is used whole, and an empty result becomes
            // INVALID_VALUE.
            errors += SpecError.error("baseUrl", codeOf(it.message), it.message)
        }

        // Exceeding 64 entries does not stop parsing, so an oversized list still gets per-entry
        // diagnostics.
        if (spec.allowedHosts.size > 64) {
            errors += SpecError.error("allowedHosts", "ALLOWED_HOSTS_SIZE", "must contain at most 64 entries")
        }
        // With strictAllowlist off, an empty list passes here, and the HOST_NOT_ALLOWED check
        // below is skipped as well.
        if (spec.strictAllowlist && spec.allowedHosts.isEmpty()) {
            errors += SpecError.error(
                "allowedHosts", "ALLOWED_HOSTS_EMPTY_STRICT",
                "strictAllowlist requires at least one allowedHosts entry",
            )
        }
        // 逐项解析 allowedHosts
        val parsed = mutableListOf<AllowTarget>()
        // The index goes into the field path, so the third bad entry is reported as
        // allowedHosts[2].
        spec.allowedHosts.forEachIndexed { i, entry ->
            val r = HostSyntax.parseAllowEntry(entry, defaultPort)
            val target = r.valueOrNull()
            if (target != null) {
                parsed += target
            } else {
                // If parsing gives neither a value nor an error, the code falls back to
                // INVALID_VALUE and the message to "invalid entry".
                val err = r.errorOrNull()
                errors += SpecError.error(
                    "allowedHosts[$i]", codeOf(err?.message ?: ""), err?.message ?: "invalid entry",
                )
            }
        }

        if (baseHost != null) {
            // A match needs both host and port to be equal. An entry whose port differs from the
            // baseUrl port, including a port filled in from the scheme default, does not count.
            val hit = parsed.any { it.host == baseHost.host && it.port == baseHost.port }
            // An empty allowedHosts list never triggers this error, whatever the baseUrl is.
            if (!hit && spec.allowedHosts.isNotEmpty()) {
                errors += SpecError.error(
                    "allowedHosts", "HOST_NOT_ALLOWED",
                    "baseUrl host ${baseHost.host}:${baseHost.port} is not in allowedHosts",
                )
            }
            // An http baseUrl still passes validation; it only adds a warning.
            if (baseHost.scheme == "http") {
                // baseUrl 允许 http，仅作警告
                errors += SpecError.warn(
                    "baseUrl", "INSECURE_SCHEME", "plain http is accepted but discouraged",
                )
            }
        }

        // 私网 IP 仅警告，需用户显式授权
        for (t in parsed) {
            // Only IP literals are tested. A hostname is never flagged, even if it could resolve
            // to a private address.
            if (IpAddress.isIpLiteral(t.host) && IpAddress.isPrivateOrReserved(t.host)) {
                errors += SpecError.warn(
                    "allowedHosts", "PRIVATE_HOST_NEEDS_GRANT",
                    "private host ${t.host}:${t.port} needs an explicit user grant",
                )
            }
        }
    }

    // --- mapping ---

    private fun checkMapping(spec: AdapterSpec, errors: MutableList<SpecError>) {
        // Only the presence of the title key is checked here; its selector path is checked in
        // checkPaths.
        if ("title" !in spec.mapping.video) {
            errors += SpecError.error(
                "mapping.video.title", "VIDEO_TITLE_MISSING", "title mapping is mandatory",
            )
        }
    }

    private fun checkPath(errors: MutableList<SpecError>, path: String?, where: String) {
        // A null or empty path counts as not configured and passes. A blank path such as " " still
        // goes to JsonPath.isValid.
        if (path.isNullOrEmpty()) return
        if (!JsonPath.isValid(path)) {
            errors += SpecError.error(where, "PATH_INVALID", "invalid field path '$path'")
        }
    }

    private fun checkPaths(spec: AdapterSpec, errors: MutableList<SpecError>) {
        val m = spec.mapping
        checkPath(errors, m.listPath, "mapping.listPath")
        checkPath(errors, m.categoryPath, "mapping.categoryPath")
        val pg = spec.pagination
        checkPath(errors, pg.totalPagesPath, "pagination.totalPagesPath")
        checkPath(errors, pg.cursorPath, "pagination.cursorPath")
        checkPath(errors, pg.hasMorePath, "pagination.hasMorePath")
        checkPath(errors, spec.playback.urlPath, "playback.urlPath")

        // Detail selectors are checked only when a detail mapping exists. Its absence is judged in
        // checkDetail.
        m.detail?.let { d ->
            checkPath(errors, d.videoPath, "mapping.detail.videoPath")
            checkPath(errors, d.linesPath, "mapping.detail.linesPath")
            checkPath(errors, d.lineEpisodes, "mapping.detail.lineEpisodes")
            checkSelector(d.lineNames, "mapping.detail.lineNames", errors)
            checkSelector(d.lineUrls, "mapping.detail.lineUrls", errors)
            checkSelector(d.lineName, "mapping.detail.lineName", errors)
            checkSelector(d.episodeName, "mapping.detail.episodeName", errors)
            checkSelector(d.episodeRef, "mapping.detail.episodeRef", errors)
        }
        m.category?.let {
            checkSelector(it.id, "mapping.category.id", errors)
            checkSelector(it.name, "mapping.category.name", errors)
        }
        // Every video key is path-checked, including title and any extra keys.
        m.video.forEach { (k, sel) -> checkSelector(sel, "mapping.video.$k", errors) }
    }

    private fun checkSelector(sel: FieldSelector?, where: String, errors: MutableList<SpecError>) {
        // Each selector variant is checked by its own paths. Candidates reports every invalid
        // path, not just the first one.
        when (sel) {
            null -> {}
            is FieldSelector.Single -> if (!JsonPath.isValid(sel.path)) {
                errors += SpecError.error(where, "PATH_INVALID", "invalid field path '${sel.path}'")
            }
            is FieldSelector.Candidates -> sel.paths.forEach { p ->
                if (!JsonPath.isValid(p)) {
                    errors += SpecError.error(where, "PATH_INVALID", "invalid field path '$p'")
                }
            }
            is FieldSelector.Typed -> if (!JsonPath.isValid(sel.path)) {
                errors += SpecError.error(where, "PATH_INVALID", "invalid field path '${sel.path}'")
            }
        }
    }

    // --- detail 一致性（含跨级依赖）---

    private fun checkDetail(spec: AdapterSpec, errors: MutableList<SpecError>) {
        val d = spec.mapping.detail

        // resolve 模式：必须有 play 端点 + urlPath + episodeRef 映射
        if (spec.playback.mode == PlaybackMode.RESOLVE) {
            // The three resolve-mode requirements are checked independently, so a spec can get all
            // three errors at once.
            if (spec.endpoints.play == null) {
                errors += SpecError.error(
                    "endpoints.play", "PLAY_ENDPOINT_REQUIRED", "resolve mode needs a play endpoint",
                )
            }
            if (spec.playback.urlPath.isNullOrBlank()) {
                errors += SpecError.error(
                    "playback.urlPath", "PLAYBACK_URL_PATH_REQUIRED", "resolve mode needs urlPath",
                )
            }
            // A missing detail mapping fails this check in the same way as a detail mapping
            // without episodeRef.
            if (d?.episodeRef == null) {
                errors += SpecError.error(
                    "mapping.detail.episodeRef", "DETAIL_EPISODE_REF_REQUIRED",
                    "resolve mode requires a mapping for episode ref",
                )
            }
        }

        if (d != null) {
            // 各 detail 格式所需的字段
            if (d.format == DetailFormat.CMS && d.lineUrls == null) {
                errors += SpecError.error("mapping.detail.lineUrls", "MISSING_FIELD", "cms format requires lineUrls")
            }
            if (d.format == DetailFormat.ARRAY) {
                if (d.linesPath == null) {
                    errors += SpecError.error("mapping.detail.linesPath", "MISSING_FIELD", "array format requires linesPath")
                }
                if (d.lineEpisodes == null) {
                    errors += SpecError.error("mapping.detail.lineEpisodes", "MISSING_FIELD", "array format requires lineEpisodes")
                }
            }
        }

        // play 端点 URL 模板用到的变量 必须有端点可供解析
        val playVars = CapabilityResolver.variablesUsed(spec.endpoints.play)
        // In resolve mode, a play template that uses episodeRef without a mapping gets this error
        // in addition to DETAIL_EPISODE_REF_REQUIRED, under a different code.
        if ("episodeRef" in playVars && d?.episodeRef == null) {
            errors += SpecError.error(
                "mapping.detail.episodeRef", "EPISODE_REF_MAPPING_MISSING",
                "play endpoint uses \${episodeRef} but mapping.detail.episodeRef is absent",
            )
        }
        // This checks only that a detail endpoint exists to supply the id; it does not check the
        // detail endpoint's contents.
        if ("videoId" in playVars && spec.endpoints.detail == null) {
            errors += SpecError.error(
                "endpoints.detail", "VIDEO_ID_ENDPOINT_MISSING",
                "play endpoint uses \${videoId} but endpoints.detail is absent",
            )
        }
    }

    // --- paging：按模板出现的变量 ---

    private fun checkPaging(spec: AdapterSpec, errors: MutableList<SpecError>) {
        val pg = spec.pagination

        // 结构冲突
        when (pg.type) {
            // Page mode needs a non-blank query parameter name.
            PaginationType.PAGE -> if (pg.param.isNullOrBlank()) {
                errors += SpecError.error("pagination.param", "PAGING_CONFIG_CONFLICT", "page mode needs param")
            }
            // Either cursorPath or hasMorePath alone is enough for cursor mode.
            PaginationType.CURSOR -> if (pg.cursorPath == null && pg.hasMorePath == null) {
                errors += SpecError.error(
                    "pagination.cursorPath", "PAGING_CONFIG_CONFLICT",
                    "cursor mode needs cursorPath or hasMorePath",
                )
            }
            // None mode may still declare hasMorePath; only totalPagesPath and cursorPath conflict
            // with it.
            PaginationType.NONE -> if (pg.totalPagesPath != null || pg.cursorPath != null) {
                errors += SpecError.error(
                    "pagination", "PAGING_CONFIG_CONFLICT",
                    "none mode must not declare totalPagesPath/cursorPath",
                )
            }
        }

        // 翻页变量规则：随模板出现而触发必填/禁止
        val required = when (pg.type) {
            // The variable that must appear in every paged endpoint depends on the type. In none
            // mode it is null, and any paging variable is then forbidden.
            PaginationType.PAGE -> "page"
            PaginationType.CURSOR -> "cursor"
            PaginationType.NONE -> null // none：不得出现翻页变量
        }
        listOf(
            "endpoints.home" to spec.endpoints.home,
            "endpoints.list" to spec.endpoints.list,
            "endpoints.search" to spec.endpoints.search,
        ).forEach { (where, ep) ->
            if (ep == null) return@forEach
            val vars = CapabilityResolver.variablesUsed(ep)
            // pagingHere holds only the paging variables this endpoint uses, ignoring all others.
            val pagingHere = vars.intersect(PAGING_VARS)
            if (required != null) {
                // For example, in page mode a list endpoint that uses only ${cursor} gets the
                // "requires ${page}" error. The mismatch branch below is then skipped for it.
                if (required !in vars) {
                    errors += SpecError.error(
                        where, "PAGING_VAR_MISMATCH",
                        "${pg.type} mode requires \${$required} in this endpoint",
                    )
                } else if (pagingHere.any { it != required }) {
                    errors += SpecError.error(
                        where, "PAGING_VAR_MISMATCH",
                        "${pg.type} mode must not reference ${pagingHere - required}",
                    )
                }
            } else if (pagingHere.isNotEmpty()) {
                // The location names only the first offending variable, for example
                // endpoints.search.page. The message lists all of them.
                errors += SpecError.error(
                    "$where.${pagingHere.first()}", "PAGING_VAR_MISMATCH",
                    "none mode must not reference paging variables $pagingHere",
                )
            }
        }
        // 非翻页端点不得出现 page/cursor
        listOf(
            "endpoints.categories" to spec.endpoints.categories,
            "endpoints.detail" to spec.endpoints.detail,
            "endpoints.play" to spec.endpoints.play,
        ).forEach { (where, ep) ->
            if (ep == null) return@forEach
            // Categories, detail and play endpoints may not use page or cursor in any pagination
            // mode.
            val bad = CapabilityResolver.variablesUsed(ep).intersect(PAGING_VARS)
            if (bad.isNotEmpty()) {
                errors += SpecError.error(
                    "$where.${bad.first()}", "PAGING_VAR_IN_NON_PAGED", "non-paged endpoint must not reference $bad",
                )
            }
        }
    }

    // --- 模板占位符 ---

    private fun checkTemplates(spec: AdapterSpec, errors: MutableList<SpecError>) {
        val endpoints = listOf(
            "endpoints.home" to spec.endpoints.home,
            "endpoints.categories" to spec.endpoints.categories,
            "endpoints.list" to spec.endpoints.list,
            "endpoints.search" to spec.endpoints.search,
            "endpoints.detail" to spec.endpoints.detail,
            "endpoints.play" to spec.endpoints.play,
        )
        for ((where, ep) in endpoints) {
            if (ep == null) continue
            // Only the path and the values of the params, body and headers maps are scanned. Map
            // keys are never checked for placeholders.
            val strings = buildList {
                add(ep.path)
                addAll(ep.params.values)
                addAll(ep.body.values)
                addAll(ep.headers.values)
            }
            for (s in strings) {
                val scan = Template.scan(s)
                val names = scan.valueOrNull()
                if (names == null) {
                    // An unclosed string skips the unknown-variable check. The message is empty if
                    // the scan gives no error text.
                    errors += SpecError.error(where, "TEMPLATE_UNCLOSED", scan.errorOrNull()?.message ?: "")
                    continue
                }
                for (name in names) {
                    // Each unknown name from the scan is reported as its own error under the
                    // endpoint's location.
                    if (name !in Template.KNOWN_VARIABLES) {
                        errors += SpecError.error(
                            where, "TEMPLATE_UNKNOWN_VAR", "unknown variable '$name'",
                        )
                    }
                }
            }
        }
    }

    /** 取错误消息中 ':' 之前的部分作为机器码；为空时用 INVALID_VALUE。 */
    private fun codeOf(message: String): String =
        message.substringBefore(':', message).trim().ifEmpty { "INVALID_VALUE" }
}
