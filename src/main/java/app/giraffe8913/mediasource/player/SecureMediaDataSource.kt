/*
 * Streams media bytes for Media3 by opening one guarded HTTP connection per request and reading
 * from it until close. open() hands off to openConnection, which loops over hops: it checks the
 * host against the policy, pins the allowed addresses, builds a single-use OkHttp client and then
 * either follows a redirect by hand, retries once after an auth rejection, or keeps the response.
 * The kept call, response, stream and pin are shared with read() and closeQuietly(), which must
 * run in that order. Playlists are buffered, rewritten and optionally ad-filtered before read()
 * sees them, with segment fingerprints fetched over their own guarded connections.
 */
package app.giraffe8913.mediasource.player

import android.net.Uri
import android.util.Log

import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DataSpec

import app.giraffe8913.mediasource.model.valueOrNull
import app.giraffe8913.mediasource.net.AbsoluteUrl
import app.giraffe8913.mediasource.net.RedirectHeaders
import app.giraffe8913.mediasource.net.StaticHostGuard
import app.giraffe8913.mediasource.security.FixedIpDns
import app.giraffe8913.mediasource.security.HostDecision
import app.giraffe8913.mediasource.security.HostPolicy
import app.giraffe8913.mediasource.security.PeerIpVerifier
import app.giraffe8913.mediasource.security.PinTable

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

import okhttp3.Call
import okhttp3.ConnectionPool
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Media3 data source that fetches media bytes over guarded connections.
 *
 * Per request it parses the absolute URL, checks the host against [HostPolicy],
 * pins the allowed addresses, opens an OkHttp connection with a fixed resolver,
 * a peer address verifier, no idle connection reuse and no automatic redirects,
 * and follows redirects by hand, re-parsing and re-checking every Location URL.
 *
 * HLS playlists are rewritten to absolute URLs and, when enabled, ad-filtered
 * before they are served.
 */
class SecureMediaDataSource(
    private val adapterId: String,
    private val hostPolicy: HostPolicy,
    private val pins: PinTable,
    private val baseClient: OkHttpClient = OkHttpClient(),
    private val userAgent: String = DEFAULT_USER_AGENT,
    private val defaultHeaders: Map<String, String> = emptyMap(),
    private val maxRedirects: Int = 5,
    private val adFilter: Boolean = true,
) : BaseDataSource(true) {

    /**
     * Request URI as given to open(); getUri() returns it even after close.
     */
    private var uri: Uri? = null
    private var stream: InputStream? = null
    private var response: Response? = null
    private var call: Call? = null
    /**
     * Pin for the binding of the response currently held; closeQuietly releases it and clears it,
     * so each pin is released once.
     */
    private var pinHandle: PinTable.Handle? = null
    /**
     * Bytes still owed to read(); LENGTH_UNSET means unknown, and read() then stops only at end of
     * stream.
     */
    private var bytesRemaining: Long = C.LENGTH_UNSET.toLong()
    /**
     * Multimap of the last accepted response's headers; a redirect or a rejected response never
     * replaces it.
     */
    private var responseHeaders: Map<String, List<String>> = emptyMap()
    /** Set in open() after transferStarted so close() can balance the count exactly once. */
    private var transferStartedFlag = false

    /**
     * transferStarted fires only after openConnection returns, so if openConnection throws, the
     * flag stays false and close() does not call transferEnded.
     */
    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        uri = dataSpec.uri
        val urlText = dataSpec.uri.toString()
        val total = openConnection(
            urlText, dataSpec.position, dataSpec.length, dataSpec.httpRequestHeaders,
        )
        bytesRemaining = total
        transferStarted(dataSpec)
        // transferStarted runs only after openConnection succeeds; close() must still
        // fire transferEnded so transfer-count never leaks.
        transferStartedFlag = true
        return total
    }

    /**
     * Returns the byte count for the DataSpec, or LENGTH_UNSET when neither the requested length
     * nor the body length is known.
     */
    internal fun openConnection(
        urlText: String,
        position: Long,
        length: Long,
        explicitHeaders: Map<String, String>,
    ): Long {
        // A URL that StaticHostGuard rejects fails before any header is built or any host is
        // resolved.
        var current = StaticHostGuard.parseAbsolute(urlText).valueOrNull()
            ?: throw DataSourceException(
                "PLAY_URL_INVALID: $urlText",
                null,
                PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
            )
        // Default headers first, then the request's own; any Host header is dropped.
        // Range is applied last.
        var headers = LinkedHashMap<String, String>()
        // Same-named keys from explicitHeaders overwrite these, so request headers win over
        // defaults.
        for ((name, value) in defaultHeaders) {
            if (!name.equals("host", ignoreCase = true)) {
                headers[name] = value
            }
        }
        for ((name, value) in explicitHeaders) {
            if (!name.equals("host", ignoreCase = true)) {
                headers[name] = value
            }
        }
        // The configured agent is only a fallback; a caller-supplied User-Agent in any letter case
        // is kept.
        if (headers.keys.none { it.equals("user-agent", ignoreCase = true) }) {
            headers["User-Agent"] = userAgent
        }
        applyRangeHeader(position, length, headers)

        // headerStripped limits the minimal-header retry to one per open, however many redirects
        // come before or after it.
        var redirects = 0
        var headerStripped = false
        while (true) {
            // The policy check blocks the loader thread; its last argument tells the policy
            // whether this host was reached through a redirect.
            val decision = runBlocking {
                hostPolicy.resolveAndCheck(adapterId, current.host, current.port, redirects > 0)
            }
            val binding = when (decision) {
                is HostDecision.Deny -> throw DataSourceException(
                    "HOST_BLOCKED ${decision.code}: ${decision.reason}",
                    null,
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                )
                is HostDecision.Allow -> decision.binding
            }
            // Each hop takes its own pin, released on an IOException, on a redirect, on the auth
            // retry, or later by closeQuietly.
            val handle = pins.pin(binding)

            // The client resolves only the binding's allowed IPs and verifies the connected peer,
            // so each hop connects only to addresses the policy approved.
            val client = baseClient.newBuilder()
                .dns(FixedIpDns(binding.allowedIps))
                .eventListener(PeerIpVerifier(binding.peers, AtomicReference(null)))
                // No idle connection reuse and no automatic redirects; redirects are
                // followed by hand below.
                .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
                .followRedirects(false)
                .followSslRedirects(false)
                .build()

            val httpCall = client.newCall(buildRequest(current, headers))
            val httpResponse = try {
                httpCall.execute()
            } catch (ioe: IOException) {
                pins.release(handle)
                throw mapIo(ioe, httpCall)
            }

            // The response is closed and the pin released before the Location checks, so none of
            // the throws below leaves either open.
            if (httpResponse.isRedirect) {
                val location = httpResponse.header("Location")
                httpResponse.close()
                pins.release(handle)
                if (location.isNullOrBlank()) {
                    throw DataSourceException(
                        "REDIRECT_NO_LOCATION: ${httpResponse.code}",
                        null,
                        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
                    )
                }
                // With maxRedirects 5, hops at redirects 0 to 4 are followed; a redirect seen when
                // redirects is already 5 throws, so at most five are followed.
                if (redirects >= maxRedirects) {
                    throw DataSourceException(
                        "REDIRECT_TOO_MANY: $maxRedirects",
                        null,
                        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
                    )
                }
                redirects += 1
                val resolved = current.href.toHttpUrlOrNull()?.resolve(location)
                    ?: throw DataSourceException(
                        "REDIRECT_BAD_LOCATION: $location",
                        null,
                        PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
                    )
                // The next iteration runs resolveAndCheck for this new host with redirects above
                // zero.
                val next = StaticHostGuard.parseAbsolute(resolved.toString()).valueOrNull()
                    ?: throw DataSourceException(
                        "REDIRECT_BAD_LOCATION: $resolved",
                        null,
                        PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
                    )
                // Headers are re-derived for the hop from the old to the new origin.
                headers = LinkedHashMap(RedirectHeaders.forHop(headers, current.origin, next.origin))
                // Range is applied again after forHop so the requested byte window holds on every
                // hop.
                applyRangeHeader(position, length, headers)
                current = next
                continue
            }

            // Stored before the status check so closeQuietly on the error path releases this
            // response and pin.
            call = httpCall
            pinHandle = handle
            response = httpResponse

            if (httpResponse.code !in 200..299) {
                // An auth rejection while adapter headers are present is retried once
                // with only User-Agent and Range.
                val authRejected = httpResponse.code == 401 ||
                    httpResponse.code == 402 ||
                    httpResponse.code == 403 ||
                    httpResponse.code == 407
                // Any header besides User-Agent and Range counts; with only those two there is
                // nothing to strip and no retry.
                val hasAuthDerived = headers.keys.any {
                    !it.equals("user-agent", ignoreCase = true) &&
                        !it.equals("range", ignoreCase = true)
                }
                if (authRejected && !headerStripped && hasAuthDerived) {
                    httpResponse.close()
                    pins.release(handle)
                    call = null
                    response = null
                    pinHandle = null
                    headerStripped = true
                    // The retry reruns the policy check and connects to the same URL with a fresh
                    // pin and the same redirect count.
                    headers = minimalHeaders(position, length)
                    continue
                }
                // The diagnostic string becomes the exception message, carrying status, host,
                // port, hop count and whether headers were stripped.
                val code = PlaybackDiagnostic.http(
                    httpResponse.code,
                    current.host,
                    current.port,
                    redirects,
                    headerStripped,
                    PlaybackDiagnostic.kindOf(current.path),
                )
                // transferStartedFlag is still false here, so closeQuietly releases resources
                // without calling transferEnded.
                closeQuietly()
                throw DataSourceException(code, null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
            }

            val body = httpResponse.body
            stream = body?.byteStream()
            // contentLength is -1 when the body length is unknown.
            var contentLength = body?.contentLength() ?: -1L

            // Playlists are read whole, rewritten to absolute URLs, optionally
            // ad-filtered and re-served with their new length. A failed rewrite serves
            // the original bytes; a failed read fails the open.
            if (position == 0L && HlsPlaylistRewriter.isPlaylist(current.path)) {
                // Only a fetch from offset zero is treated as a playlist; an empty body is served
                // as it is.
                val original = try { stream?.readBytes() } catch (ioe: IOException) {
                    closeQuietly()
                    throw DataSourceException(
                        "READ_FAILED: ${ioe.message}",
                        ioe,
                        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                    )
                }
                val filtered = runCatching {
                    val text = original?.takeIf { it.isNotEmpty() }
                        ?.toString(Charsets.UTF_8)
                    text?.let {
                        val basic = HlsPlaylistRewriter.rewrite(it, current.href)
                        val pruned = if (adFilter) adFilterPlaylist(basic, current) else basic
                        // Once the bytes are in memory the network stream is closed; the response
                        // itself stays held until closeQuietly.
                        runCatching { stream?.close() }
                        pruned.toByteArray(Charsets.UTF_8)
                    }
                }.getOrNull() ?: original
                if (filtered != null) {
                    // The rewritten length replaces the body length, so bytesRemaining matches
                    // what read() will deliver.
                    stream = ByteArrayInputStream(filtered)
                    contentLength = filtered.size.toLong()
                }
            }

            // A 200 answered to a nonzero Range is the peer ignoring the request and
            // sending the whole file: skip to the requested offset so the stream stays
            // byte-true. A 206 starts exactly at the requested range.
            if (position > 0 && httpResponse.code == 200) {
                // Example: position 1000 answered with 200 skips 1000 bytes before the first read.
                try {
                    skipFully(position)
                } catch (ioe: IOException) {
                    closeQuietly()
                    throw DataSourceException(
                        "SKIP_FAILED: ${ioe.message}",
                        ioe,
                        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                    )
                }
            }

            // An explicit length wins; otherwise with a 5000-byte 200 body and position 1000 the
            // result is 4000, never below zero. A 206 body holds just the range, so it is kept.
            bytesRemaining = when {
                length != C.LENGTH_UNSET.toLong() -> length
                contentLength >= 0 -> (contentLength - if (httpResponse.code == 206) 0L else position).coerceAtLeast(0L)
                else -> C.LENGTH_UNSET.toLong()
            }
            responseHeaders = httpResponse.headers.toMultimap()
            return bytesRemaining
        }
    }

    /**
     * Part of the read() contract: 0 for an empty request, END_OF_INPUT once the known count
     * reaches zero or there is no stream.
     */
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (bytesRemaining == 0L) return C.RESULT_END_OF_INPUT
        val toRead = if (bytesRemaining == C.LENGTH_UNSET.toLong()) {
            length
        } else {
            // Caps the read at what is owed, e.g. length 8192 with 100 remaining reads 100.
            minOf(length.toLong(), bytesRemaining).toInt()
        }
        val source = stream ?: return C.RESULT_END_OF_INPUT
        val read = try {
            source.read(buffer, offset, toRead)
        } catch (ioe: IOException) {
            throw DataSourceException(
                "READ_FAILED: ${ioe.message}",
                ioe,
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            )
        }
        if (read == -1) return C.RESULT_END_OF_INPUT
        // Unknown lengths are never decremented, so they stay LENGTH_UNSET until the stream ends.
        if (bytesRemaining != C.LENGTH_UNSET.toLong()) bytesRemaining -= read
        bytesTransferred(read)
        return read
    }

    override fun getUri(): Uri? = uri

    override fun getResponseHeaders(): Map<String, List<String>> = responseHeaders

    override fun close() {
        closeQuietly()
    }

    /**
     * Each close step is wrapped so one failure cannot skip the rest; call is cancelled after the
     * response is closed, then the pin is released.
     */
    private fun closeQuietly() {
        runCatching { stream?.close() }
        stream = null
        runCatching { response?.close() }
        response = null
        runCatching { call?.cancel() }
        call = null
        pinHandle?.let(pins::release)
        pinHandle = null
        // Clearing the flag first makes a second close() a no-op for transfer accounting.
        if (transferStartedFlag) {
            transferStartedFlag = false
            runCatching { transferEnded() }
        }
    }

    /**
     * skip() may return zero without being at the end, so one byte is read to tell a stall from
     * end of stream; at end it returns without reaching the offset.
     */
    private fun skipFully(bytes: Long) {
        val input = stream ?: return
        var skipped = 0L
        while (skipped < bytes) {
            val step = input.skip(bytes - skipped)
            if (step > 0) {
                skipped += step
            } else if (input.read() == -1) {
                return
            } else {
                skipped += 1
            }
        }
    }

    /**
     * Drops ad blocks from a media playlist. Playlists with fewer than 8 blocks are
     * left alone; otherwise the first segment of up to 64 blocks is fingerprinted
     * (at most 4 at a time) and [AdBlockFilter] decides which blocks to drop.
     * Without any fingerprint the playlist is returned unchanged.
     */
    private fun adFilterPlaylist(text: String, pageUrl: AbsoluteUrl): String {
        // Blocks come from the rewritten playlist, resolved against the playlist URL.
        val blocks = AdBlockFilter.analyze(text.lines(), pageUrl.href)
        if (blocks.size < AdBlockFilter.MIN_BLOCKS) return text
        // Concurrent map because the fingerprint jobs run on the IO dispatcher and write results
        // in parallel.
        val peeked = ConcurrentHashMap<Int, String>()
        // Failures of the whole fan-out are swallowed; fingerprints already stored are still used.
        runCatching {
            runBlocking {
                val gate = Semaphore(4)
                coroutineScope {
                    // At most the first 64 blocks are probed, with the semaphore allowing four
                    // fetches at once.
                    blocks.indices.take(AdBlockFilter.MAX_PROBES).map { index ->
                        async(Dispatchers.IO) {
                            // A block with no segment URI gets no fingerprint and no fetch.
                            val uri = blocks[index].firstUri ?: return@async
                            gate.withPermit {
                                peekFingerprint(uri)?.let { peeked[index] = it }
                            }
                        }
                    }.awaitAll()
                }
            }
        }
        if (peeked.isEmpty()) return text
        val drop = AdBlockFilter.decide(blocks, peeked)
        if (drop.isNotEmpty()) {
            Log.i(
                "MediaSourceAd",
                "ad blocks dropped=${drop.sorted()} seconds=${
                    "%.1f".format(drop.sumOf { blocks[it].duration })
                } of ${blocks.size} blocks host=${pageUrl.host}",
            )
        }
        // Rebuild works from the same line split that analyze used, so block indices line up.
        return if (drop.isEmpty()) text else AdBlockFilter.rebuild(text.lines(), blocks, drop)
    }

    /** First 32 KiB of a segment as an H.264 profile+level fingerprint, or null. */
    private fun peekFingerprint(href: String): String? =
        peekFirstBytes(href, PROBE_BYTES)?.let(TsFingerprint::h264ProfileLevel)

    /**
     * Reads up to [maxBytes] from the start of [href] over a fresh policy-checked
     * connection. Any failure, a denied host or a non-success response returns null.
     */
    private fun peekFirstBytes(href: String, maxBytes: Int): ByteArray? = runCatching {
        // The segment URL is parsed and policy-checked as a first hop, independent of how the
        // playlist was reached.
        val url = StaticHostGuard.parseAbsolute(href).valueOrNull() ?: return@runCatching null
        val decision = runBlocking {
            hostPolicy.resolveAndCheck(adapterId, url.host, url.port, false)
        }
        val binding = (decision as? HostDecision.Allow)?.binding ?: return@runCatching null
        // Released in the finally block whether the fetch succeeds, fails or returns early.
        val pin = pins.pin(binding)
        try {
            // Redirects are not followed, so a 3xx answer fails isSuccessful and yields null.
            val client = baseClient.newBuilder()
                .dns(FixedIpDns(binding.allowedIps))
                .eventListener(PeerIpVerifier(binding.peers, AtomicReference(null)))
                .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
                .followRedirects(false)
                .followSslRedirects(false)
                .build()
            val request = Request.Builder()
                .url(url.href)
                .header("User-Agent", userAgent)
                .header("Range", "bytes=0-${maxBytes - 1}")
                .get()
                .build()
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@runCatching null
                resp.body?.byteStream()?.use { stream ->
                    val buffer = ByteArray(maxBytes)
                    var filled = 0
                    // Fills until the buffer is full or the stream ends; e.g. a 20000-byte answer
                    // yields a 20000-byte array.
                    while (filled < buffer.size) {
                        val read = stream.read(buffer, filled, buffer.size - filled)
                        if (read <= 0) break
                        filled += read
                    }
                    buffer.copyOf(filled)
                }
            }
        } finally {
            pins.release(pin)
        }
    }.getOrNull()

    /**
     * Used for the auth retry: only User-Agent plus the Range for the same window.
     */
    private fun minimalHeaders(position: Long, length: Long): LinkedHashMap<String, String> {
        val headers = LinkedHashMap<String, String>()
        headers["User-Agent"] = userAgent
        applyRangeHeader(position, length, headers)
        return headers
    }

    private fun buildRequest(url: AbsoluteUrl, headers: Map<String, String>): Request {
        val builder = Request.Builder().url(url.href).get()
        // header() replaces any earlier value of the same name, so each name goes out once.
        for ((name, value) in headers) builder.header(name, value)
        return builder.build()
    }

    /**
     * When buildRange returns null the map is left as is, so a caller's own Range survives;
     * otherwise every Range in any letter case is removed first.
     */
    private fun applyRangeHeader(position: Long, length: Long, headers: MutableMap<String, String>) {
        val range = buildRange(position, length) ?: return
        headers.keys.filter { it.equals("range", ignoreCase = true) }
            .forEach { headers.remove(it) }
        headers["Range"] = range
    }

    /**
     * A cancelled call is reported as a connection failure before the exception type is looked at;
     * timeouts and interrupts map to the timeout code.
     */
    private fun mapIo(ioe: IOException, httpCall: Call): DataSourceException {
        val url = httpCall.request().url.toString()
        val canceled = httpCall.isCanceled()
        val code = when {
            canceled -> PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
            ioe is SocketTimeoutException || ioe is InterruptedIOException ->
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
            ioe is UnknownHostException -> PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
            else -> PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
        }
        return DataSourceException("NETWORK_FAILED $url: ${ioe.message}", ioe, code)
    }

    companion object {
        const val DEFAULT_USER_AGENT = "MediaSource/0.1 (Android)"

        /** Bytes fetched when fingerprinting a transport-stream segment. */
        const val PROBE_BYTES = 32 * 1024

        /** Builds an HTTP `Range` value, or null when no Range header is wanted. */
        fun buildRange(position: Long, length: Long): String? = when {
            // (0, unset) gives null, (500, unset) gives "bytes=500-", and (500, 100) gives
            // "bytes=500-599", an inclusive end.
            position == 0L && length == C.LENGTH_UNSET.toLong() -> null
            length == C.LENGTH_UNSET.toLong() -> "bytes=$position-"
            else -> "bytes=$position-${position + length - 1}"
        }
    }
}
