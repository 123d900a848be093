package app.giraffe8913.mediasource.security

/**
 * [HostPolicy.resolveAndCheck] 가 요청을 거부할 때의 사유 코드.
 *
 * - [BAD_SYNTAX] — 호스트 형식 또는 포트 범위 위반.
 * - [UNKNOWN_ADAPTER] — 어댑터가 [SourceAllowlistRegistry] 에 등록되지 않음.
 * - [NOT_IN_ALLOWED_HOSTS] — 사용자 차단 리스트에 있거나 어댑터의 엄격 허용목록에 없음.
 * - [PRIVATE_IP_UNGRANTED] — DNS 해석 결과가 비공용 IP 인데 grant 없음.
 * - [DNS_UNRESOLVED] — DNS 해석 실패/타임아웃.
 * - [REDIRECT_OFF_ALLOWLIST] — 리다이렉트 대상이 허용목록 밖.
 * - [PEER_IP_MISMATCH] — 실제 peer IP 가 핀과 다름.
 */
enum class DenyCode {
    BAD_SYNTAX,
    UNKNOWN_ADAPTER,
    NOT_IN_ALLOWED_HOSTS,
    PRIVATE_IP_UNGRANTED,
    DNS_UNRESOLVED,
    REDIRECT_OFF_ALLOWLIST,
    PEER_IP_MISMATCH,
}
