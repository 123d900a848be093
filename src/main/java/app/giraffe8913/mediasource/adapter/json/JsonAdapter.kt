/*
 * Implements the six source operations for a template-driven JSON source, described entirely by an
 * AdapterSpec. Every network operation goes through fetch, which builds the URL from the base URL,
 * endpoint and placeholder values, then checks the host against the allowlist. It then builds and
 * executes the request, maps the HTTP status and parses the JSON body, which a mapper turns into
 * models. Playback either uses episodeRef directly as the URL (INLINE) or fetches an endpoint and
 * reads the URL out of the response (RESOLVE); both paths end in the same host check and header
 * sanitizing. The allowlist targets and base origin are computed once at construction and only
 * read afterwards, and each step returns the first Err it meets.
 */
package app.giraffe8913.mediasource.adapter.json

import app.giraffe8913.mediasource.adapter.SourceAdapter
import app.giraffe8913.mediasource.model.Category
import app.giraffe8913.mediasource.model.DetailConsistency
import app.giraffe8913.mediasource.model.ErrorCode
import app.giraffe8913.mediasource.model.Outcome
import app.giraffe8913.mediasource.model.Page
import app.giraffe8913.mediasource.model.PageRequest
import app.giraffe8913.mediasource.model.PlayRequest
import app.giraffe8913.mediasource.model.PlaySource
import app.giraffe8913.mediasource.model.Protocol
import app.giraffe8913.mediasource.model.Source
import app.giraffe8913.mediasource.model.Video
import app.giraffe8913.mediasource.model.VideoDetail
import app.giraffe8913.mediasource.model.VideoKey
import app.giraffe8913.mediasource.model.errorOrNull
import app.giraffe8913.mediasource.model.valueOrNull
import app.giraffe8913.mediasource.model.valueOrThrow
import app.giraffe8913.mediasource.net.AbsoluteUrl
import app.giraffe8913.mediasource.net.HttpConfig
import app.giraffe8913.mediasource.net.HttpResponse
import app.giraffe8913.mediasource.net.HttpTransport
import app.giraffe8913.mediasource.net.PlayHeaderPolicy
import app.giraffe8913.mediasource.net.StaticHostGuard
import app.giraffe8913.mediasource.net.UrlOrigin
import app.giraffe8913.mediasource.net.sameOrigin
import app.giraffe8913.mediasource.security.AllowTarget
import app.giraffe8913.mediasource.security.HostSyntax

/**
 * JSON 模板通用适配器：实现 [SourceAdapter] 六操作。
 *
 * 出站校验：构造期预解析 allowlist 为 AllowTarget 集，并解析 baseUrl 提取基址 origin；
 * 每个请求/播放地址先 parseAbsolute 再 checkAllowed。
 *
 * @param spec 模板规格
 * @param transport HTTP 传输实现
 * @param config HTTP 配置（默认 [HttpConfig.DEFAULT]）
 */
class JsonAdapter(
    private val spec: AdapterSpec,
    private val transport: HttpTransport,
    private val config: HttpConfig = HttpConfig.DEFAULT,
) : SourceAdapter {

    /**
     * Built once from the spec at construction, not per call.
     */
    override val source: Source = SpecParser.buildSource(spec)

    /** 构造期预解析的 allowlist；基址端口无法解析时默认 443，无法解析的条目被忽略。 */
    private val allowTargets: List<AllowTarget> = run {
        val basePort = HostSyntax.parseBaseUrl(spec.baseUrl).valueOrNull()?.port ?: 443
        spec.allowedHosts.mapNotNull { HostSyntax.parseAllowEntry(it, basePort).valueOrNull() }
    }

    /** 构造期提取的基址 origin；解析失败为 null，此时播放目标一律视为跨域。 */
    private val baseOrigin: UrlOrigin? = StaticHostGuard.parseAbsolute(spec.baseUrl).valueOrNull()?.origin

    /**
     * The home endpoint is not optional, so home never returns NOT_SUPPORTED and adds no extra
     * placeholder values.
     */
    override suspend fun home(req: PageRequest): Outcome<Page<Video>> =
        fetchPage(spec.endpoints.home, req, emptyMap())

    override suspend fun categories(): Outcome<List<Category>> {
        // An absent endpoint fails with NOT_SUPPORTED before any network work.
        val ep = spec.endpoints.categories ?: return notSupported("categories")
        val fetched = fetch(ep, emptyMap())
        // A failed fetch is returned unchanged, so valueOrThrow below only runs on success.
        fetched.errorOrNull()?.let { return it }
        return CategoryMapper.map(spec, fetched.valueOrThrow())
    }

    override suspend fun list(categoryId: String, req: PageRequest): Outcome<Page<Video>> {
        val ep = spec.endpoints.list ?: return notSupported("list")
        return fetchPage(ep, req, mapOf("categoryId" to categoryId))
    }

    override suspend fun search(keyword: String, req: PageRequest): Outcome<Page<Video>> {
        val ep = spec.endpoints.search ?: return notSupported("search")
        // This check comes after the endpoint check, so a source without search reports
        // NOT_SUPPORTED even for a blank keyword; a whitespace-only keyword is rejected here
        // without a request.
        if (keyword.isBlank()) return Outcome.Err(ErrorCode.INVALID_REQUEST, "keyword is blank")
        return fetchPage(ep, req, mapOf("keyword" to keyword))
    }

    override suspend fun detail(videoKey: VideoKey): Outcome<VideoDetail> {
        val ep = spec.endpoints.detail ?: return notSupported("detail")
        val fetched = fetch(ep, mapOf("videoId" to videoKey.remoteId))
        fetched.errorOrNull()?.let { return it }
        val mapped = DetailMapper.map(spec, videoKey, fetched.valueOrThrow())
        mapped.errorOrNull()?.let { return it }
        // The mapped detail is checked against the requested key as a last step, and that
        // verification's Outcome is returned as is.
        return DetailConsistency.verify(videoKey, mapped.valueOrThrow())
    }

    override suspend fun play(req: PlayRequest): Outcome<PlaySource> = when (spec.playback.mode) {
        PlaybackMode.INLINE -> inlinePlay(req)
        PlaybackMode.RESOLVE -> resolvePlay(req)
    }

    /**
     * No network call here: episodeRef itself is the play URL. A bad URL maps to
     * PLAYBACK_UNSUPPORTED, whereas resolvePlay maps the same failure to PARSE_ERROR.
     */
    private fun inlinePlay(req: PlayRequest): Outcome<PlaySource> {
        // episodeRef 须为绝对 URL 且通过 allowlist 校验；解析失败时诊断串截断至 120 字符。
        val parsed = StaticHostGuard.parseAbsolute(req.episodeRef)
        if (parsed.errorOrNull() != null) {
            return Outcome.Err(ErrorCode.PLAYBACK_UNSUPPORTED, "INLINE_URL_INVALID: ${req.episodeRef.take(120)}")
        }
        val url = checkHost(parsed.valueOrThrow())
        url.errorOrNull()?.let { return it }
        // The protocol comes from the spec unless it is UNKNOWN; in that case it is guessed from
        // the URL text.
        return finishPlay(
            url.valueOrThrow(),
            HeaderMerger.forPlayer(spec, req),
            if (spec.playback.protocol == Protocol.UNKNOWN) DetailMapper.guessProtocol(req.episodeRef) else spec.playback.protocol,
        )
    }

    private suspend fun resolvePlay(req: PlayRequest): Outcome<PlaySource> {
        // RESOLVE needs both a play endpoint and playback.urlPath, and either one missing gives
        // NOT_SUPPORTED.
        val ep = spec.endpoints.play ?: return notSupported("play")
        val urlPath = spec.playback.urlPath
            ?: return Outcome.Err(ErrorCode.NOT_SUPPORTED, "playback.urlPath is absent")
        // Unlike list requests, no pageSize/page/cursor values are added; only these four fields
        // can fill the play template.
        val values = mapOf(
            "videoId" to req.videoKey.remoteId,
            "lineIndex" to req.lineIndex,
            "episodeIndex" to req.episodeIndex,
            "episodeRef" to req.episodeRef,
        )
        // Resolve-specific headers are passed as playHeaders, whereas page fetches pass none.
        val fetched = fetch(ep, values, HeaderMerger.forResolve(spec, ep, req))
        fetched.errorOrNull()?.let { return it }
        // A value that is absent at urlPath, or that asString cannot coerce, becomes PARSE_ERROR
        // naming the path.
        val rawUrl = ValueCoercion.asString(JsonPath.eval(fetched.valueOrThrow(), urlPath))
            ?: return Outcome.Err(ErrorCode.PARSE_ERROR, "PLAY_URL_MISSING: '$urlPath'")
        // 解析失败时诊断串截断至 120 字符
        val parsed = StaticHostGuard.parseAbsolute(rawUrl)
        if (parsed.errorOrNull() != null) {
            return Outcome.Err(ErrorCode.PARSE_ERROR, "PLAY_URL_INVALID: ${rawUrl.take(120)}")
        }
        // The URL taken from the response goes through the same allowlist check as request URLs.
        val url = checkHost(parsed.valueOrThrow())
        url.errorOrNull()?.let { return it }
        return finishPlay(
            url.valueOrThrow(),
            HeaderMerger.forPlayer(spec, req),
            if (spec.playback.protocol == Protocol.UNKNOWN) DetailMapper.guessProtocol(rawUrl) else spec.playback.protocol,
        )
    }

    /**
     * 播放链收口：按目标 origin 是否与基址 origin 不同（跨域）净化播放头；
     * 基址 origin 缺失时一律视为跨域。基址 origin 构造期已提取（[baseOrigin]）。
     */
    private fun finishPlay(url: AbsoluteUrl, headers: Map<String, String>, protocol: Protocol): Outcome<PlaySource> {
        // Any origin difference counts: for example, the same host reached on another port or
        // scheme is also treated as cross-origin.
        val crossOrigin = baseOrigin?.let { !it.sameOrigin(url.origin) } ?: true
        return Outcome.Ok(PlaySource(url.href, PlayHeaderPolicy.sanitize(headers, crossOrigin), protocol))
    }

    /** 按构造期预解析的 allowlist 校验目标主机；[AdapterSpec.strictAllowlist] 决定严格程度。 */
    private fun checkHost(url: AbsoluteUrl): Outcome<AbsoluteUrl> =
        StaticHostGuard.checkAllowed(url, allowTargets, spec.strictAllowlist)

    private suspend fun fetchPage(
        ep: EndpointSpec,
        req: PageRequest,
        extra: Map<String, Any?>,
    ): Outcome<Page<Video>> {
        // valuesFor always returns Ok, so this early return never triggers with the current code.
        val values = valuesFor(req, extra)
        values.errorOrNull()?.let { return it }
        val fetched = fetch(ep, values.valueOrThrow())
        fetched.errorOrNull()?.let { return it }
        return PageMapper.mapVideos(spec, spec.id, fetched.valueOrThrow(), req)
    }

    /** 请求模板占位值：内建(pageSize/page/cursor) + 调用方额外(categoryId/keyword...)。*/
    private fun valuesFor(req: PageRequest, extra: Map<String, Any?>): Outcome<Map<String, Any?>> {
        val v = LinkedHashMap<String, Any?>()
        v["pageSize"] = spec.pageSize
        when (req) {
            is PageRequest.Once -> Unit
            is PageRequest.ByPage -> v["page"] = spec.pagination.start + req.page - 1
            is PageRequest.ByCursor -> v["cursor"] = req.cursor
        }
        // Extra values are inserted last, so a caller key with the same name overrides a built-in
        // one.
        v.putAll(extra)
        return Outcome.Ok(v)
    }

    private suspend fun fetch(
        ep: EndpointSpec,
        values: Map<String, Any?>,
        playHeaders: Map<String, String>? = null,
    ): Outcome<Any?> {
        // 以配置中的 User-Agent 作为默认请求头交给 RequestFactory 合并。
        val withBrowserUa = mapOf("User-Agent" to config.userAgent)
        // Placeholders in the endpoint template are filled from values; a build failure stops
        // before the host check.
        val url = UrlBuilder.build(spec.baseUrl, ep, values)
        url.errorOrNull()?.let { return it }
        // Done before RequestFactory and transport, so a disallowed host never produces a request.
        val guarded = checkHost(url.valueOrThrow())
        guarded.errorOrNull()?.let { return it }
        val request = RequestFactory.build(spec, ep, guarded.valueOrThrow(), values, withBrowserUa, playHeaders)
        request.errorOrNull()?.let { return it }
        val result = transport.execute(request.valueOrThrow(), config.toPolicy())
        result.errorOrNull()?.let { return it }
        val resp = result.valueOrThrow()
        // The status is checked before parsing, so non-success bodies are never parsed as JSON.
        mapStatus(resp).errorOrNull()?.let { return it }
        return JsonBody.parse(resp.body, resp.contentType)
    }

    /**
     * Branch order matters: success first, then redirects (reported as NETWORK since redirects are
     * not followed), then 404 as EMPTY_RESULT, and any other code becomes HTTP_ plus the code,
     * e.g. 500 gives HTTP_500.
     */
    private fun mapStatus(resp: HttpResponse): Outcome<Unit> = when {
        resp.isSuccess -> Outcome.Ok(Unit)
        resp.isRedirect -> Outcome.Err(ErrorCode.NETWORK, "REDIRECT_DISABLED: ${resp.statusCode}")
        resp.statusCode == 404 -> Outcome.Err(ErrorCode.EMPTY_RESULT, "NOT_FOUND: 404")
        else -> Outcome.Err(ErrorCode.HTTP_STATUS, "HTTP_${resp.statusCode}")
    }

    /**
     * Generic in T so every operation can return it directly as its own Outcome type.
     */
    private fun <T> notSupported(op: String): Outcome<T> =
        Outcome.Err(ErrorCode.NOT_SUPPORTED, "$op is not supported by ${spec.id}")
}
