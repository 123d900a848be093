package app.giraffe8913.mediasource.security

/**
 * 호스트 접속 허용 정책 — 어댑터/호스트/포트 allowlist + DNS 해석 + IP 규칙으로 접속을 결정하고,
 * 허용 시 접속이 고정될 IP([IpBinding])를 반환한다.
 */
interface HostPolicy {

    /**
     * 호스트/포트 접속 허용을 판정하고 허용 시 IP 고정 정보([IpBinding])를 반환한다. [isRedirect]=true
     * 이면 allowlist 위반 사유를 [DenyCode.REDIRECT_OFF_ALLOWLIST] 로 분류한다.
     *
     * DNS 해석이 필요하므로 **suspend** 이다.
     */
    suspend fun resolveAndCheck(
        adapterId: String,
        host: String,
        port: Int,
        isRedirect: Boolean,
    ): HostDecision
}
