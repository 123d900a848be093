package app.giraffe8913.mediasource.security

import java.net.InetAddress
import java.net.UnknownHostException

import okhttp3.Dns

/**
 * 핀 IP 로만 DNS 를 풀어주는 [okhttp3.Dns].
 *
 * OkHttp 의 TCP connect 대상 = `lookup(hostname)` 결과 = 핀 IP 이므로 connect 가 핀 밖 IP 로 갈 수 없다.
 * 핀이 비어 있으면 [UnknownHostException] 으로 fail-closed.
 */
class FixedIpDns(private val ips: List<String>) : Dns {

    override fun lookup(hostname: String): List<InetAddress> {
        if (ips.isEmpty()) throw UnknownHostException("empty pin for ${IpAddress.normalize(hostname)}")
        // 핀을 [IpCanon.of] 로 canonical 표현으로 바꾼 뒤 주소로 변환한다.
        return ips.map { InetAddress.getByName(IpCanon.of(it)) }
    }
}
