package app.giraffe8913.mediasource.security

import java.util.Locale

/**
 * 정식 [HostPolicy] — [SourceAllowlistRegistry] 로 어댑터 allowlist 를, [GrantStore] 로 grant
 * 를, [HostResolver] 로 DNS 를, [BlockList] 로 사용자 차단 리스트를 공급받아 결정한다.
 *
 * 흐름: 어댑터 allowlist 조회 → 호스트/포트 syntax → blocklist → (엄격 모드면) allowlist 매치(미매치 →
 * deny) → DNS 해석(타임아웃/미해석 → `DNS_UNRESOLVED`) → 결정 규칙([HostPolicyRules]).
 */
class DefaultHostPolicy(
    private val registry: SourceAllowlistRegistry,
    private val grants: GrantStore,
    private val resolver: HostResolver = SystemHostResolver(),
    private val blockList: BlockList = InMemoryBlockList(),
) : HostPolicy {

    override suspend fun resolveAndCheck(
        adapterId: String,
        host: String,
        port: Int,
        isRedirect: Boolean,
    ): HostDecision {
        val targets = registry.allowTargetsOf(adapterId)
            ?: return deny(DenyCode.UNKNOWN_ADAPTER, "adapter not registered: $adapterId")
        // 입력 호스트 정규화: 공백 제거 + 소문자 + IPv6 대괄호 제거.
        val nHost = host.trim().lowercase(Locale.ROOT).removeSurrounding("[", "]").trimEnd(*charArrayOf())
        val nPort = port
        if (!HostSyntax.isValidHost(nHost) || nPort !in 1..65535) {
            return deny(DenyCode.BAD_SYNTAX, "bad host/port: $host:$port")
        }
        // 사용자 차단 리스트 — grant 와 무관하게 DNS 해석 *전*에 즉시 거부한다.
        if (blockList.isBlocked(nHost)) {
            return deny(DenyCode.NOT_IN_ALLOWED_HOSTS, "host is in user blocklist: $nHost")
        }
        // 엄격 모드면 allowlist 매치, 미매치 시 NOT_IN_ALLOWED_HOSTS (redirect 면
        // REDIRECT_OFF_ALLOWLIST). 비엄격 모드는 매치를 건너뛰고 결정 규칙으로 넘긴다.
        val strict = registry.strictAllowlistOf(adapterId)
        if (strict && targets.none { it.host == nHost && it.port == nPort }) {
            return if (isRedirect) {
                deny(DenyCode.REDIRECT_OFF_ALLOWLIST, "redirect target not allowed: $nHost:$nPort")
            } else {
                deny(DenyCode.NOT_IN_ALLOWED_HOSTS, "host not allowed: $nHost:$nPort")
            }
        }
        val resolved = try {
            // 해석 결과를 [IpCanon] 으로 canonical 표현으로 바꾸고 중복을 제거한다.
            resolver.resolve(nHost).map(IpCanon::of).distinct()
        } catch (e: DnsTimeoutException) {
            return deny(DenyCode.DNS_UNRESOLVED, "DNS_TIMEOUT: ${e.host} after ${e.timeoutMillis}")
        }
        // 해석된 IP 가 하나도 없으면 거부.
        if (resolved.isEmpty()) {
            return deny(DenyCode.DNS_UNRESOLVED, "no ip resolved for $nHost")
        }
        val grantSet = grants.grantsOf(adapterId)
        return HostPolicyRules.decide(
            adapterId, targets, grantSet,
            nHost, nPort, resolved,
            isRedirect, strict,
        )
    }

    private fun deny(code: DenyCode, reason: String): HostDecision = HostDecision.Deny(code, reason)
}
