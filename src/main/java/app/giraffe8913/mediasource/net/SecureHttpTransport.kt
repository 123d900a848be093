/*
 * Runs one request as a loop of hops. Each hop is gated by host policy, pinned, sent through a
 * throwaway client, and then either returned or turned into the next hop. The PinTable is shared
 * with other transports, so each pin must be released before the loop moves on or returns. Order
 * matters in two places: the hop counter picks the strictness flag before it is incremented, and
 * redirect headers are rewritten from the origin being left before hopUrl advances.
 */
package app.giraffe8913.mediasource.net

import app.giraffe8913.mediasource.model.ErrorCode
import app.giraffe8913.mediasource.model.Outcome
import app.giraffe8913.mediasource.model.errorOrNull
import app.giraffe8913.mediasource.model.valueOrNull
import app.giraffe8913.mediasource.security.FixedIpDns
import app.giraffe8913.mediasource.security.HostDecision
import app.giraffe8913.mediasource.security.HostPolicy
import app.giraffe8913.mediasource.security.PeerIpVerifier
import app.giraffe8913.mediasource.security.PinTable

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import okhttp3.ConnectionPool
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

/**
 * The per-Adapter [HttpTransport]. For every request (including redirect
 * hops) it:
 *   1. checks the host through [HostPolicy.resolveAndCheck] and pins the
 *      resulting binding in the shared [PinTable];
 *   2. builds a per-request OkHttp client whose DNS is fixed to the allowed
 *      IPs, with a PeerIpVerifier EventListener recording a peer-IP mismatch;
 *   3. on every outcome releases the pin and evicts that client's
 *      connection pool;
 *   4. follows redirects itself: the Location is resolved against the current
 *      hop and checked again, headers are adjusted per origin, and the number
 *      of hops is capped by [maxRedirects].
 */
class SecureHttpTransport(
    private val adapterId: String,
    private val hostPolicy: HostPolicy,
    private val pins: PinTable,
    private val baseClient: OkHttpClient = OkHttpClient(),
    private val maxRedirects: Int = 3,
) : HttpTransport {

    override suspend fun execute(
        request: HttpRequest,
        policy: RequestPolicy,
    ): Outcome<HttpResponse> {
        // Headers pass through RedirectHeaders.stripHost before the first hop. Because copy
        // returns a new request, the caller's request object keeps its original headers.
        var current = request.copy(headers = RedirectHeaders.stripHost(request.headers))
        val start = StaticHostGuard.parseAbsolute(current.url)
        // A start URL that fails to parse returns its own error at once, before any host check or
        // pin is taken.
        var hopUrl = start.valueOrNull() ?: return start.errorOrNull()!!
        var hop = 0
        while (true) {
            // Gate this hop; redirect hops are checked with the stricter flag.
            val binding = when (val d = hostPolicy.resolveAndCheck(
                adapterId, hopUrl.host, hopUrl.port, isRedirect = hop > 0,
            )) {
                is HostDecision.Allow -> d.binding
                is HostDecision.Deny -> return Outcome.Err(
                    ErrorCode.HOST_BLOCKED, "${d.code}: ${d.reason}",
                )
            }

            val pinned = pins.pin(binding)
            // The listener writes this during the call and it is read afterwards, so each hop
            // needs a fresh reference that holds no mismatch from an earlier hop.
            val sendError = AtomicReference<String?>(null)
            // DNS fixed to the pinned IPs; peer IP verified after connect.
            val client = baseClient.newBuilder()
                .dns(FixedIpDns(binding.allowedIps))
                .eventListener(PeerIpVerifier(binding.peers, sendError))
                .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
                .build()

            val outcome = try {
                // The inner transport performs a single exchange; any redirect response comes back
                // to this loop, where it is checked again.
                OkHttpTransport(client, false).execute(
                    current.copy(url = hopUrl.href),
                    policy,
                )
            } finally {
                // Pin release on every outcome.
                pins.release(pinned)
                // Eviction is wrapped in runCatching so a failure while evicting cannot replace
                // the call's outcome or its exception.
                runCatching { client.connectionPool.evictAll() }
            }

            if (outcome is Outcome.Err) {
                // When a peer mismatch was recorded, the call's own error is replaced by
                // HOST_BLOCKED, so callers see the block reason and not a network failure.
                val mismatch = sendError.get()
                return if (mismatch != null) {
                    Outcome.Err(ErrorCode.HOST_BLOCKED, "PEER_IP_MISMATCH: $mismatch")
                } else {
                    outcome
                }
            }
            // This is non-null because every Err has already returned above.
            val resp = outcome.valueOrNull()!!
            if (!resp.isRedirect) return outcome

            // 303 always becomes GET, 301/302 turn a POST into GET, other
            // redirects keep the verb. Location is resolved relative to the
            // current hop and the result is checked again.
            val location = resp.headers["location"]
                ?: return Outcome.Err(ErrorCode.NETWORK, "REDIRECT_NO_LOCATION: ${resp.statusCode}")
            // Reached only when a Location header is present, and checked before the increment.
            // With maxRedirects 3, the loop follows hops 1 to 3; the fourth redirect response,
            // seen with hop == 3, ends the call.
            if (hop >= maxRedirects) {
                return Outcome.Err(ErrorCode.NETWORK, "REDIRECT_TOO_MANY: $maxRedirects")
            }
            hop++
            if (resp.statusCode == 303) {
                current = current.copy(verb = HttpVerb.GET, body = null)
            } else if (resp.statusCode in 301..302 && current.verb == HttpVerb.POST) {
                current = current.copy(verb = HttpVerb.GET, body = null)
            }
            // HttpUrl.resolve treats a relative Location against the current hop, keeping its
            // scheme, host and port. A null result means no valid URL can be formed.
            val resolved = hopUrl.href.toHttpUrlOrNull()?.resolve(location)
                ?: return Outcome.Err(ErrorCode.INVALID_REQUEST, "REDIRECT_BAD_LOCATION: $location")
            // The resolved URL goes through the same absolute-URL parse as the start URL before
            // the next loop pass checks its host.
            val nextOutcome = StaticHostGuard.parseAbsolute(resolved.toString())
            val next = nextOutcome.valueOrNull() ?: return nextOutcome.errorOrNull()!!
            // Headers are adjusted relative to the origin we are leaving.
            current = current.copy(
                url = next.href,
                headers = RedirectHeaders.forHop(current.headers, hopUrl.origin, next.origin),
            )
            // This is assigned last because forHop above needs the origin being left.
            hopUrl = next
        }
    }
}
