/*
 * Loads poster images for Coil over HTTP one hop at a time, putting every hop's host through the
 * host policy before any connection is made. runFetch drives the process: it checks the disk
 * cache, then calls load for each hop, follows redirects up to MAX_HOPS, and retries one IO
 * failure. load resolves and authorizes the host, pins the binding, and builds a per-hop client
 * whose DNS returns only the allowed IPs. It then classifies the response as Ok, Redirect or Fail.
 * Any failure becomes a null result plus a host-and-reason log line.
 */
package app.giraffe8913.mediasource.image

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log

import app.giraffe8913.mediasource.app.AppGraph
import app.giraffe8913.mediasource.security.DenyCode
import app.giraffe8913.mediasource.security.FixedIpDns
import app.giraffe8913.mediasource.security.HostDecision
import app.giraffe8913.mediasource.security.HostPolicy
import app.giraffe8913.mediasource.security.IpAddress
import app.giraffe8913.mediasource.security.PeerIpVerifier
import app.giraffe8913.mediasource.security.PinTable

import coil.ImageLoader
import coil.decode.DataSource
import coil.decode.ImageSource
import coil.fetch.FetchResult
import coil.fetch.Fetcher
import coil.fetch.SourceResult
import coil.request.Options

import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import okhttp3.Cache
import okhttp3.Dns
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

import okio.Buffer

/**
 * 海报拉取器。每一跳先过 [HostPolicy] 闸门，放行后用 [FixedIpDns] 把连接钉在
 * 预解析的绑定 IP 上，并由 [PeerIpVerifier] 核对对端；重定向不自动跟随，
 * **逐跳**重过闸门。
 *
 * 失败静默：返回 null → Coil error 占位；日志只带 host/原因码，不带URL/bytes。
 */
class PosterFetcher(
    private val request: PosterRequest,
    private val options: Options,
    private val hostPolicy: HostPolicy,
    private val pins: PinTable,
    private val baseClient: OkHttpClient,
    private val maxBytes: Long = 8 * 1024 * 1024L,
    private val debug: Boolean = false,
    private val cache: PosterCache? = null,
) : Fetcher {

    /**
     * Times the whole runFetch, including cache hits and retries, and logs the cost only when
     * debug is set by the factory.
     */
    override suspend fun fetch(): FetchResult? = withContext(Dispatchers.IO) {
        val startedAt = System.currentTimeMillis()
        val result = runFetch()
        if (debug) Log.d(
            LOG_TAG,
            "poster done host=${PosterGate.parseUrl(request.url)?.host} ok=${result != null} " +
                "cost=${System.currentTimeMillis() - startedAt}ms",
        )
        result
    }

    private suspend fun runFetch(): FetchResult? = withContext(Dispatchers.IO) {
        var url = PosterGate.parseUrl(request.url) ?: run {
            logFailure("-", "URL_INVALID")
            return@withContext null
        }
        // 磁盘缓存命中直接返回（短路网络拉取 + gate + MAX_HOPS 逐跳检查）。
        cache?.read(request.adapterId, request.url)?.let { hit ->
            return@withContext SourceResult(ImageSource(Buffer().write(hit.bytes), options.context),
                hit.mimeType, DataSource.DISK)
        }
        var hop = 0
        // IO_ 类失败（网络瞬断）重试一次
        var retried = 0
        // The first hop is loaded before the loop, so the loop only ever reacts to the previous
        // step's outcome.
        var step = load(url)
        while (true) {
            when (step) {
                is Step.Ok -> {
                    // The cache is keyed by the original request URL, not by the final URL reached
                    // after redirects, so a later read with the same request hits directly.
                    cache?.write(request.adapterId, request.url, step.bytes, step.mimeType)
                    return@withContext SourceResult(
                        source = ImageSource(Buffer().write(step.bytes), options.context),
                        mimeType = step.mimeType,
                        dataSource = DataSource.NETWORK,
                    )
                }
                is Step.Redirect -> {
                    // Because of the post-increment, redirects seen while hop is 0, 1 and 2 are
                    // followed. A fourth redirect sees hop equal to 3 and is rejected.
                    if (hop++ >= MAX_HOPS) {
                        logFailure(url.host, "REDIRECT_TOO_MANY")
                        return@withContext null
                    }
                    url = step.next // 下一跳再过完整闸门
                    step = load(url)
                }
                is Step.Fail -> {
                    // Only reasons produced by the IOException catch in load start with IO_.
                    // Policy denials, HTTP errors and size failures are never retried. retried
                    // spans all hops, so a fetch gets one retry in total.
                    if (step.reason.startsWith("IO_") && retried < 1) {
                        retried++
                        delay(300)
                        step = load(url)
                    } else {
                        logFailure(url.host, step.reason)
                        return@withContext null
                    }
                }
            }
        }
        @Suppress("UNREACHABLE_CODE")
        null
    }

    /** 单跳：闸门检查 + 拉取（解析与授权 → tunnel-only 拒 → pin → 请求）。 */
    private suspend fun load(url: HttpUrl): Step {
        // Any exception from the policy is logged with its class name and turned into a null
        // decision, which the null branch maps to a failure instead of letting it propagate.
        val decision = runCatching {
            hostPolicy.resolveAndCheck(request.adapterId, url.host, url.port, false)
        }.getOrElse { ex ->
            logFailure(url.host, "POLICY_THREW_${ex.javaClass.simpleName}")
            null // 落到下面的 null 分支：绝不漏出异常
        }
        when (decision) {
            is HostDecision.Allow -> {
                val binding = decision.binding
                val allowedIps = binding.allowedIps
                // A binding whose IPs are all tunnel-only is refused before pinning. An empty IP
                // list skips this check.
                if (allowedIps.isNotEmpty() && allowedIps.all { IpAddress.isTunnelOnly(it) }) {
                    logFailure(url.host, "UNREACHABLE_TUNNEL_ONLY")
                    return Step.Fail("UNREACHABLE")
                }
                // The pin is taken before the client is built and released in the finally block.
                // This covers every exit, including the early returns inside use.
                val handle = pins.pin(binding)
                return try {
                    val verifier = PeerIpVerifier(binding.peers, AtomicReference<String?>(null))
                    // The client is derived from the shared CLIENT, but its DNS is replaced so
                    // only the binding's IPs can be dialed. Redirect following is turned off so
                    // each 3xx reaches this code and goes through the policy again.
                    val client = baseClient.newBuilder()
                        .dns(FixedIpDns(allowedIps)) // rebinding 防线：exactly-allowed-IPs
                        .eventListener(verifier)
                        .followRedirects(false)
                        .followSslRedirects(false)
                        .build()
                    val call = client.newCall(
                        Request.Builder().url(url).header("User-Agent", UA)
                            .header("Accept", "image/*").build(),
                    )
                    call.execute().use { resp ->
                        if (resp.code in 300..399) {
                            // Any 3xx without a Location that resolveRedirect can use ends this
                            // hop as REDIRECT_NO_LOCATION.
                            val next = PosterGate.resolveRedirect(url, resp.header("Location"))
                                ?: return Step.Fail("REDIRECT_NO_LOCATION")
                            Step.Redirect(next)
                        } else if (!resp.isSuccessful) {
                            Step.Fail("HTTP_${resp.code}")
                        } else {
                            val body = resp.body ?: return Step.Fail("EMPTY_BODY")
                            // contentLength is -1 when the length is unknown, so this pre-check
                            // passes. The read then stops one byte past maxBytes and fails.
                            if (body.contentLength() > maxBytes) return Step.Fail("TOO_LARGE")
                            val source = body.source()
                            if (source.request(maxBytes + 1)) return Step.Fail("TOO_LARGE")
                            val bytes = source.buffer.readByteArray()
                            Step.Ok(bytes, body.contentType()?.toString())
                        }
                    }
                } catch (ex: IOException) {
                    Step.Fail("IO_${ex.javaClass.simpleName}")
                } finally {
                    pins.release(handle)
                }
            }
            is HostDecision.Deny -> {
                logFailure(url.host, "DENY_${decision.code}: ${decision.reason}")
                // Only the PRIVATE_IP_UNGRANTED denial is recorded with the adapter, host and
                // port. All other deny codes are just logged and failed.
                if (decision.code == DenyCode.PRIVATE_IP_UNGRANTED) {
                    PosterDenyWatch.record(request.adapterId, url.host, url.port)
                }
                return Step.Fail("DENY_${decision.code}")
            }
            // Reached only when the policy call threw in the runCatching above.
            null -> return Step.Fail("POLICY_THREW")
        }
    }

    /**
     * Result of one hop. Ok carries the body and optional MIME type, Redirect the next URL, and
     * Fail a reason code checked by prefix in runFetch.
     */
    private sealed interface Step {
        class Ok(val bytes: ByteArray, val mimeType: String?) : Step
        class Redirect(val next: HttpUrl) : Step
        class Fail(val reason: String) : Step
    }

    private fun logFailure(host: String, reason: String) {
        // 只 host + 原因码；绝不打 URL / token / 图片 bytes
        Log.w(LOG_TAG, "poster fail host=$host reason=$reason")
    }

    /** Coil 的 Fetcher 工厂；URL 为空或网络组件未就绪时不接手。 */
    class Factory(
        private val network: () -> AppGraph.PosterNetwork?,
    ) : Fetcher.Factory<PosterRequest> {
        /**
         * Returning null declines the request, so Coil does not use this fetcher for it.
         */
        override fun create(
            data: PosterRequest,
            options: Options,
            imageLoader: ImageLoader,
        ): Fetcher? {
            // url 为空时不走网络短路
            if (data.url.isBlank()) return null
            // network returns null until the graph provides a poster network, and this fetcher
            // declines until then.
            val net = network() ?: return null
            // debuggable 时打耗时日志
            val debug = 0 != (options.context.applicationInfo.flags and
                ApplicationInfo.FLAG_DEBUGGABLE)
            // All fetchers share the process-wide CLIENT. The disk cache lives under the app cache
            // directory in poster_disk.
            return PosterFetcher(
                data, options, net.hostPolicy, net.pins, CLIENT, debug = debug,
                cache = PosterCache.get(File(options.context.cacheDir, "poster_disk")),
            )
        }
    }

    companion object {
        private const val LOG_TAG = "MediaSourcePoster"
        private const val UA = "MediaSource/0.2"
        private const val MAX_HOPS = 3
        private const val HTTP_CACHE_BYTES = 64L * 1024 * 1024

        /**
         * Written by init and read once when CLIENT is first built.
         */
        @Volatile internal var appContext: Context? = null

        /** 进程级单例，懒加载；appContext 已就绪时挂上 HTTP 磁盘缓存。 */
        private val CLIENT: OkHttpClient by lazy {
            // The default DNS always throws. A call made through this client without a per-hop DNS
            // override therefore cannot resolve any host.
            val b = OkHttpClient.Builder()
                .dns(object : Dns {
                    // fail-closed：未被 FixedIpDns 替换的解析一律失败
                    override fun lookup(hostname: String): List<InetAddress> =
                        throw UnknownHostException("COIL_DNS_BLOCKED: $hostname")
                })
                .connectTimeout(4, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .callTimeout(12, TimeUnit.SECONDS)
            // The HTTP cache is attached only if init ran before CLIENT's first access. A later
            // init does not add a cache to the already built client.
            appContext?.let { ctx ->
                val dir = File(ctx.cacheDir, "poster_http").apply { mkdirs() }
                b.cache(Cache(dir, HTTP_CACHE_BYTES))
            }
            b.build()
        }

        /**
         * Exposes the same lazily built CLIENT instance, so reading it triggers construction.
         */
        internal val client: OkHttpClient
            get() = CLIENT

        /** 记录 applicationContext（只记第一次），供 HTTP 缓存目录使用。 */
        fun init(context: Context) {
            // Only the first context is kept, and it is stored as the application context so no
            // shorter-lived context is retained.
            if (appContext == null) appContext = context.applicationContext
        }
    }
}
