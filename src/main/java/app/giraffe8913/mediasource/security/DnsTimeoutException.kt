package app.giraffe8913.mediasource.security

import java.io.IOException

/**
 * [HostResolver] 가 DNS 대기 상한을 초과했을 때 던지는 예외.
 *
 * [DefaultHostPolicy.resolveAndCheck] 안에서 발생하면 정책은 [HostDecision.Deny] +
 * [DenyCode.DNS_UNRESOLVED] 로 변환한다.
 */
class DnsTimeoutException(
    val host: String,
    val timeoutMillis: Long,
) : IOException("DNS_TIMEOUT: $host after $timeoutMillis")
