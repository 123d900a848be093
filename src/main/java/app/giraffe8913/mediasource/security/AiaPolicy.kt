package app.giraffe8913.mediasource.security

import java.net.URI
import java.util.Locale

/**
 * AIA (Authority Information Access) URL 방문 자체를 통제하는 순수 Kotlin object.
 *
 * AIA 는 TLS 검증 도중 끼어드는 *별개의 네트워크 호출*이다. leaf cert 의 AIA URL 을 그대로 따라가면
 * cert 한 장으로 임의 호스트에 접속하게 만들 수 있으므로, 본 object 가 허용 여부를 판정한다.
 *
 * 정책:
 * - URL 은 `https` 스킴이어야 함
 * - user-info 가 없어야 함
 * - 호스트는 *AIA 전용 화이트리스트*([allowedDomains])에 있어야 함 — `lencr.org` 와 `letsencrypt.org`
 *   (및 그 서브도메인)만. 화이트리스트 밖은 모두 거부.
 * - 포트는 443 (기본 또는 명시).
 * - fragment 가 없어야 함.
 * - resolve 한 IP 는 모두 [IpClass.PUBLIC] 이어야 함 — [isPublicResolution].
 * - 응답 크기 상한 [MAX_BYTES] 와 시간 제한 [CALL_TIMEOUT_SECONDS] 는 호출 측 클라이언트에서 사용.
 */
object AiaPolicy {
    /** AIA 화이트리스트 — 정확 호스트 또는 이들의 서브도메인. 본 리스트 외 호스트는 모두 거부. */
    private val allowedDomains: List<String> = listOf("lencr.org", "letsencrypt.org")

    /** AIA 응답 크기 상한 (바이트). */
    const val MAX_BYTES: Int = 64 * 1024

    /** AIA 호출 전체 시간 제한 (초). */
    const val CALL_TIMEOUT_SECONDS: Long = 10

    /**
     * AIA URL 이 허용되는지 판정한다.
     *
     * 통과 조건 (모두 만족):
     * 1. `https` 스킴
     * 2. user-info 없음
     * 3. 호스트 ∈ [allowedDomains] (정확 또는 `.lencr.org` / `.letsencrypt.org` 서브도메인)
     * 4. 포트 = 443 (생략 시 기본 443)
     * 5. fragment 없음
     *
     * @param raw AIA URL 문자열.
     * @return 통과 시 true. 파싱 실패 / 스킴 비-https / 호스트 화이트리스트 밖 / 포트 비-443 → false.
     */
    fun isAllowed(raw: String?): Boolean {
        if (raw == null || raw.isBlank()) return false
        val uri = runCatching { URI(raw.trim()) }.getOrNull() ?: return false
        if (!uri.scheme.equals("https", ignoreCase = true)) return false
        if (uri.userInfo != null) return false
        val host = uri.host ?: return false
        // 호스트 소문자 정규화 후 빈 값이면 거부.
        val normHost = host.lowercase(Locale.ROOT).trimEnd(*charArrayOf()).takeIf { it.isNotEmpty() } ?: return false
        // 포트: -1(미명시) 은 https → 443. 명시 값은 그대로 비교.
        val port = if (uri.port == -1) 443 else uri.port
        if (port != 443) return false
        // 화이트리스트 매칭: 정확 호스트 또는 화이트리스트 항목의 서브도메인.
        val ok = allowedDomains.any { d -> normHost == d || normHost.endsWith(".$d") }
        if (!ok) return false
        // fragment 있으면 거부.
        if (uri.fragment != null) return false
        return true
    }

    /**
     * AIA host 의 [ips] 목록이 모두 [IpClass.PUBLIC] 인지 검증한다.
     *
     * 빈 목록은 거부 (DNS 실패 / host 미해석). 하나라도 비-Public 이면 전체 거부.
     */
    fun isPublicResolution(ips: List<String>): Boolean {
        if (ips.isEmpty()) return false
        for (ip in ips) {
            if (IpAddress.classify(ip) != IpClass.PUBLIC) return false
        }
        return true
    }
}
