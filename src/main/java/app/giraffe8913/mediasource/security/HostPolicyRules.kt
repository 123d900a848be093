/*
 * Turns a host, port and its resolved addresses into an allow or deny decision, and later checks
 * the connected peer address against the result. decide returns an IpBinding that holds the
 * normalized host, port, resolved addresses and granted addresses. verifyPeerIp takes that binding
 * and compares one peer address against its peer set. No state is kept between calls, so each call
 * depends only on its arguments.
 */
package app.giraffe8913.mediasource.security

/**
 * Host admission and IP binding.
 *
 * Pure decision logic: callers pass in the adapter's allow targets, the known
 * network grants and the resolved addresses, and get back a [HostDecision].
 * A redirect target is decided again with [decide] rather than trusted.
 *
 * Decision procedure, in order (first reason wins):
 *  1. unknown adapter → UNKNOWN_ADAPTER
 *  2. bad syntax or port outside 1..65535 → BAD_SYNTAX
 *  3. host:port not in [allowTargets] (and [strict]) → NOT_IN_ALLOWED_HOSTS /
 *     REDIRECT_OFF_ALLOWLIST
 *  4. DNS empty → DNS_UNRESOLVED
 *  5. any resolved address that is not an IP literal, or is in a
 *     private/reserved range without a confirmed grant → PRIVATE_IP_UNGRANTED
 *  6. → Allow(IpBinding(...)).
 *
 * The host is trimmed and lower-cased before it is compared with allow targets
 * and grants. Grant addresses are compared in canonical form ([IpCanon]).
 */
object HostPolicyRules {
    /**
     * Decide admission for [host]:[port] under [allowTargets].
     * @param isRedirect true when re-deciding a 3xx Location; denies use
     *   REDIRECT_OFF_ALLOWLIST for off-allowlist targets.
     * @param strict when false, any host passes the allowlist step; all other
     *   checks still apply.
     */
    fun decide(
        adapterId: String,
        allowTargets: List<AllowTarget>?,
        grants: List<NetworkGrant>,
        host: String,
        port: Int,
        resolvedIps: List<String>,
        isRedirect: Boolean,
        strict: Boolean = true,
    ): HostDecision {
        if (allowTargets == null) return HostDecision.Deny(
            DenyCode.UNKNOWN_ADAPTER,
            "adapter not registered: $adapterId",
        )
        // Allow-target and grant hosts are compared as exact strings, so they must already be
        // trimmed and lower-cased to match.
        val normalizedHost = host.trim().lowercase()
        // Port 0 and 65536 both fail here, before any allowlist lookup.
        if (!HostSyntax.isValidHost(normalizedHost) || port !in 1..65535) {
            return HostDecision.Deny(
                DenyCode.BAD_SYNTAX,
                "bad host/port: $host:$port",
            )
        }

        // Host and port must both match one entry, so an allowed host on another port misses.
        val hit = allowTargets.any { it.host == normalizedHost && it.port == port }
        // A non-strict call skips only this step, and still reaches the DNS and grant checks
        // below.
        if (!hit && strict) {
            return if (isRedirect) HostDecision.Deny(
                DenyCode.REDIRECT_OFF_ALLOWLIST,
                "redirect target not allowed: $normalizedHost:$port",
            )
            else HostDecision.Deny(
                DenyCode.NOT_IN_ALLOWED_HOSTS,
                "host not allowed: $normalizedHost:$port",
            )
        }

        // An allowlisted host is still denied when no address came back.
        if (resolvedIps.isEmpty()) {
            return HostDecision.Deny(
                DenyCode.DNS_UNRESOLVED,
                "no ip resolved for $normalizedHost",
            )
        }

        // Every private or reserved address needs its own confirmed grant for
        // this adapter, host and port.
        var grantedForHost = false
        // A single ungranted private address denies the whole host, even when the other addresses
        // are public.
        for (ip in resolvedIps) {
            if (!IpAddress.isIpLiteral(ip)) {
                return HostDecision.Deny(
                    DenyCode.PRIVATE_IP_UNGRANTED,
                    "unclassified address '$ip' needs explicit grant for " +
                        "adapter=$adapterId host=$normalizedHost port=$port",
                )
            }
            if (IpAddress.isPrivateOrReserved(ip)) {
                val canonical = IpCanon.of(ip)
                // A grant counts only when it is confirmed and matches the adapter, host, port and
                // canonical IP, so two spellings of one address match.
                val granted = grants.any { g ->
                    g.confirmed &&
                        g.adapterId == adapterId &&
                        g.host == normalizedHost &&
                        g.port == port &&
                        IpCanon.of(g.ip) == canonical
                }
                if (!granted) return HostDecision.Deny(
                    DenyCode.PRIVATE_IP_UNGRANTED,
                    "private ip ${ip} (${IpClassifier.of(ip).label}) " +
                        "needs explicit grant for adapter=$adapterId " +
                        "host=$normalizedHost port=$port",
                )
                // This is set only when at least one resolved address needed a grant.
                grantedForHost = true
            }
        }

        // When every resolved address is public, no granted addresses are carried, even if grants
        // exist.
        val grantedIps = if (!grantedForHost) {
            emptyList<String>()
        } else {
            // This collects every confirmed grant for this adapter, host and port, not just the
            // ones matching a resolved address. It normalizes them, drops non-literals and removes
            // duplicates.
            grants
                .asSequence()
                .filter { g ->
                    g.confirmed &&
                        g.adapterId == adapterId &&
                        g.host == normalizedHost &&
                        g.port == port
                }
                .map { IpAddress.normalize(it.ip) }
                .filter { IpAddress.isIpLiteral(it) }
                .distinct()
                .toList()
        }

        // These pass through the same normalize that verifyPeerIp applies to the peer.
        val normalizedIps = resolvedIps.map { IpAddress.normalize(it) }
        val binding = IpBinding(
            adapterId,
            normalizedHost,
            port,
            normalizedIps,
            grantedIps,
        )
        return HostDecision.Allow(binding)
    }

    /**
     * Verify [peerIp] against [binding]'s peer set.
     * @return the same kind of decision [decide] returns
     */
    fun verifyPeerIp(binding: IpBinding, peerIp: String): HostDecision {
        // The peer is normalized so it compares equal to entries normalized the same way.
        val peer = IpAddress.normalize(peerIp)
        return if (binding.peers.any { it == peer }) {
            HostDecision.Allow(binding)
        } else {
            HostDecision.Deny(
                DenyCode.PEER_IP_MISMATCH,
                "peer ip $peer not in ${binding.peers}",
            )
        }
    }
}
