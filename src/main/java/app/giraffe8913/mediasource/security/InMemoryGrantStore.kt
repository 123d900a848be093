/*
 * Holds network grants in one list behind a single lock, so every method may be called from any
 * thread. Entries are keyed by adapter, lowercased host, port and normalized IP, and revoke must
 * normalize the same way as grant to match.
 */
package app.giraffe8913.mediasource.security

/**
 * 内存已授权 (adapter, host, ip, port) 集合。同步，可从任意线程调用。
 */
class InMemoryGrantStore : GrantStore {
    private val lock = Any()
    private val grants = mutableListOf<NetworkGrant>()

    /**
     * filter copies the matches under the lock, so the store never changes the returned list.
     */
    override fun grantsOf(adapterId: String): List<NetworkGrant> =
        synchronized(lock) { grants.filter { it.adapterId == adapterId } }

    /** 记录一条授权（已校验 IP 字面量；非法 IP 直接忽略）。*/
    fun grant(adapterId: String, host: String, ip: String, port: Int, nowMillis: Long) {
        val normalizedIp = IpAddress.normalize(ip)
        if (!IpAddress.isIpLiteral(normalizedIp)) return
        val host = host.trim().lowercase()
        synchronized(lock) {
            // Removing the same key first keeps one entry per key, refreshed with nowMillis.
            grants.removeAll { it.adapterId == adapterId && it.host == host && it.port == port && it.ip == normalizedIp }
            grants.add(NetworkGrant(adapterId, host, normalizedIp, port, nowMillis))
        }
    }

    fun revoke(adapterId: String, host: String, port: Int, ip: String) {
        val normalizedIp = IpAddress.normalize(ip)
        // 与 grant 相同的主机规范化，否则大小写不同的主机无法撤销
        val normalizedHost = host.trim().lowercase()
        synchronized(lock) {
            grants.removeAll { it.adapterId == adapterId && it.host == normalizedHost && it.port == port && it.ip == normalizedIp }
        }
    }

    fun revokeAll(adapterId: String) {
        synchronized(lock) { grants.removeAll { it.adapterId == adapterId } }
    }
}
