/*
 * Wraps system DNS so that a lookup fails unless AiaPolicy.isPublicResolution accepts every
 * resolved address; on success, the original InetAddress list is returned unchanged.
 */
package app.giraffe8913.mediasource.security

import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns

/**
 * AIA 用的 Dns：系统解析结果须经 [AiaPolicy.isPublicResolution] 判定为公网地址，
 * 否则抛 [UnknownHostException]。
 */
internal class PublicOnlyDns : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        val all = Dns.SYSTEM.lookup(hostname)
        val ips = all.mapNotNull { it.hostAddress }
        if (!AiaPolicy.isPublicResolution(ips)) throw UnknownHostException(
            "AIA host resolves to non-public address: $hostname",
        )
        return all
    }
}
