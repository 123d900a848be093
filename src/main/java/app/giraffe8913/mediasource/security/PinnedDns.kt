/*
 * Resolves hostnames for one adapter only from PinTable, turning the pinned IPs into addresses
 * through FixedIpDns; an unpinned host fails rather than reaching system DNS.
 */
package app.giraffe8913.mediasource.security

import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns

/** 按 [adapterId] 查预 pin 表的 Dns;无 pin 直接 UnknownHostException,不回退系统解析。 */
class PinnedDns(private val table: PinTable, private val adapterId: String) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        val ips = table.expected(adapterId, hostname)
            ?: throw UnknownHostException("no pin for $adapterId/${IpAddress.normalize(hostname)}")
        return FixedIpDns(ips).lookup(hostname)
    }
}
