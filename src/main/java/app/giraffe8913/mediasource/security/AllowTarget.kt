package app.giraffe8913.mediasource.security

/**
 * 허용된 네트워크 대상 엔드포인트 — 어댑터가 접속해도 되는 외부의 정확한 `host:port`.
 *
 * 엄격 allowlist 모드에서 [DefaultHostPolicy] 는 정규화된 요청 호스트/포트와 [host]/[port] 를
 * 정확히 비교한다.
 */
data class AllowTarget(
    val host: String,
    val port: Int,
)
