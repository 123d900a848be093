/*
 * Turns an HttpRequest into an OkHttp call, runs it asynchronously and suspends until the callback
 * resumes the coroutine with an Outcome. execute converts the request first, builds a client copy
 * tuned to the policy, links coroutine cancellation to call.cancel and then enqueues the call. The
 * callback hands any response to readResponse. readResponse rejects redirects when configured,
 * caps the body size and lower-cases header names into an HttpResponse. IO failures from the call
 * or from the body read are classified by mapIoError and described by describe.
 */
package app.giraffe8913.mediasource.net

import app.giraffe8913.mediasource.model.ErrorCode
import app.giraffe8913.mediasource.model.Outcome

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * OkHttp implementation of [HttpTransport].
 *
 * Callback-adapted (continuation resume + invokeOnCancellation -> call.cancel),
 * forwarding per-request headers and the injectable [RequestPolicy].
 *
 *  1. **Status-code-agnostic materialisation.** [readResponse] returns 200/4xx/etc. as
 *     [Outcome.Ok]; a non-2xx body is *not* an error. Only a redirect with
 *     `mapRedirectAsError` on is turned into an error.
 *  2. **Memory bound.** The body is read with a hard cap from [RequestPolicy]; an
 *     over-cap body is a [ErrorCode.PARSE_ERROR] with reason `RESPONSE_TOO_LARGE`, not
 *     a silent truncation.
 */
class OkHttpTransport(
    private val client: OkHttpClient = OkHttpClient(),
    /** When true (default), a 3xx is returned to the caller as an error. */
    private val mapRedirectAsError: Boolean = true,
) : HttpTransport {

    override suspend fun execute(request: HttpRequest, policy: RequestPolicy): Outcome<HttpResponse> =
        suspendCancellableCoroutine { cont ->
            val okRequest = try {
                // Conversion runs before any call exists, so a request the builder rejects (an
                // unparsable URL, or a POST with no body) resumes at once with INVALID_REQUEST and
                // no network work.
                request.toOkRequest()
            } catch (e: IllegalArgumentException) {
                cont.resume(Outcome.Err(ErrorCode.INVALID_REQUEST, "BAD_REQUEST: ${e.message}"))
                return@suspendCancellableCoroutine
            }
            // Per-call timeouts derived from the injectable policy.
            val call = clientFor(policy).newCall(okRequest)
            // Registered before enqueue, so a cancellation that arrives while the call is in
            // flight is passed on to OkHttp.
            cont.invokeOnCancellation {
                // Cancel the in-flight native call; swallow any failure — the coroutine
                // is already cancelled.
                runCatching { call.cancel() }
            }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // A cancelled continuation is not resumed, so the failure is dropped.
                    if (cont.isCancelled) return
                    cont.resume(Outcome.Err(mapIoError(e), describe(e)))
                }

                override fun onResponse(call: Call, response: Response) {
                    val outcome = try {
                        // use closes the response and its body stream whether readResponse returns
                        // normally, returns early or throws. An IOException raised while streaming
                        // the body is mapped the same way as a call failure.
                        response.use { readResponse(it, policy) }
                    } catch (e: IOException) {
                        Outcome.Err(mapIoError(e), describe(e))
                    }
                    if (cont.isCancelled) return
                    cont.resume(outcome)
                }
            })
        }

    private fun HttpRequest.toOkRequest(): Request {
        val builder = Request.Builder().url(url)
        // header() replaces any earlier value for the same name, case-insensitively, so map keys
        // that differ only in case end up as one header, and the last one wins.
        headers.forEach { (name, value) -> builder.header(name, value) }
        when (verb) {
            HttpVerb.GET -> builder.get()
            HttpVerb.POST -> {
                val b = body ?: throw IllegalArgumentException("POST requires a body")
                // When toMediaTypeOrNull returns null for an unparsable content type, the body is
                // sent with no media type.
                builder.post(b.bytes.toRequestBody(b.contentType.toMediaTypeOrNull()))
            }
        }
        return builder.build()
    }

    /**
     * newBuilder gives a copy that shares the base client's connection pool and dispatcher, so a
     * copy per call is cheap. Both plain and TLS redirect following come from the same policy
     * flag.
     */
    private fun clientFor(policy: RequestPolicy): OkHttpClient =
        client.newBuilder()
            .connectTimeout(policy.connectTimeoutMillis, TimeUnit.MILLISECONDS)
            .readTimeout(policy.readTimeoutMillis, TimeUnit.MILLISECONDS)
            .callTimeout(policy.callTimeoutMillis, TimeUnit.MILLISECONDS)
            .followRedirects(policy.followRedirects)
            .followSslRedirects(policy.followRedirects)
            // No automatic retry on connection failure.
            .retryOnConnectionFailure(false)
            .build()

    internal fun readResponse(response: Response, policy: RequestPolicy): Outcome<HttpResponse> {
        // This uses OkHttp's isRedirect, so only the redirect codes it recognises are caught, and
        // only when OkHttp did not follow them itself (for instance with policy.followRedirects
        // false). With mapRedirectAsError false the response is materialised like any other
        // status.
        if (response.isRedirect &&
            mapRedirectAsError
        ) {
            // The redirect is surfaced as a typed error so it can never be confused
            // with success. The target is included for diagnosis.
            val location = response.header("Location").orEmpty()
            return Outcome.Err(
                ErrorCode.NETWORK,
                "REDIRECT_DISABLED: ${response.code} -> $location",
            )
        }
        // Bound the body BEFORE materialising: check Content-Length first, and in all
        // cases cap the streamed read.
        val declared = response.body?.contentLength() ?: -1L
        // contentLength is -1 when the length is unknown, so this early check only rejects a
        // declared length over the cap. Example: with a cap of 1000, Content-Length 1001 is
        // rejected before any byte is read.
        if (declared > policy.maxResponseBytes) return tooLarge(policy)
        // The return inside let exits readResponse itself, not just the lambda. A response with no
        // body yields an empty array.
        val bytes = response.body?.byteStream()?.let { stream ->
            stream.readLimited(policy.maxResponseBytes) ?: return tooLarge(policy)
        } ?: ByteArray(0)
        // Header names are lower-cased; repeated headers are joined with ", ".
        val headers = buildMap<String, String> {
            // Example: two Set-Cookie lines "a=1" and "b=2" become "set-cookie" -> "a=1, b=2".
            for (name in response.headers.names()) {
                put(name.lowercase(), response.headers.values(name).joinToString(", "))
            }
        }
        // Any status, including 4xx and 5xx, becomes Ok here, and callers check isSuccess.
        return Outcome.Ok(
            HttpResponse(
                statusCode = response.code,
                headers = headers,
                body = bytes,
                url = response.request.url.toString(),
            ),
        )
    }

    /** Read at most [limit] bytes; `null` if the body exceeds the cap. */
    private fun InputStream.readLimited(limit: Int): ByteArray? {
        // The initial capacity is capped at 64 KiB so a large limit does not preallocate a large
        // buffer, and the buffer grows as data arrives.
        val out = ByteArrayOutputStream(minOf(limit, 64 * 1024))
        val chunk = ByteArray(16 * 1024)
        var total = 0
        while (true) {
            val n = read(chunk)
            if (n < 0) break
            total += n
            // The check comes before the write, so no more than limit bytes are ever buffered.
            // Example: with limit 20000, reads of 16384 then 4000 give a total of 20384, which
            // returns null, while a body of exactly limit bytes is accepted.
            if (total > limit) return null
            out.write(chunk, 0, n)
        }
        return out.toByteArray()
    }

    private fun tooLarge(policy: RequestPolicy): Outcome<HttpResponse> =
        Outcome.Err(ErrorCode.PARSE_ERROR, "RESPONSE_TOO_LARGE: exceeds ${policy.maxResponseBytes} bytes")

    private fun mapIoError(e: IOException): ErrorCode {
        // SocketTimeoutException is TIMEOUT; an InterruptedIOException whose message
        // mentions a timeout is TIMEOUT too; everything else is NETWORK.
        if (e is SocketTimeoutException) return ErrorCode.TIMEOUT
        // Timeouts reported as a plain InterruptedIOException rather than SocketTimeoutException
        // are recognised only by their message.
        if (e is InterruptedIOException &&
            e.message?.contains("timeout", ignoreCase = true) == true
        ) {
            return ErrorCode.TIMEOUT
        }
        return ErrorCode.NETWORK
    }

    // Exception class name plus message, for the error reason.
    private fun describe(e: Throwable): String = "${e.javaClass.simpleName}: ${e.message ?: "no message"}"
}
