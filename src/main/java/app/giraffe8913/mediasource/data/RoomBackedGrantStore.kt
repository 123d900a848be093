/*
 * Keeps per-adapter network grants in an in-memory list guarded by one lock, so reads answer at
 * once, and mirrors each change to the DAO in a coroutine on the given scope. load fills the list
 * from stored rows, while grant, revoke and revokeAll change the list first and then queue the
 * database write. Write failures are swallowed by runCatching, so memory and database can differ
 * until the next load.
 */
package app.giraffe8913.mediasource.data

import app.giraffe8913.mediasource.security.GrantStore
import app.giraffe8913.mediasource.security.IpAddress
import app.giraffe8913.mediasource.security.NetworkGrant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RoomBackedGrantStore(
    private val dao: NetworkGrantDao,
    private val scope: CoroutineScope,
) : GrantStore {

    // In-memory copy of the stored grants; changed at once, written to the database in the background.
    private val mirror = mutableListOf<NetworkGrant>()
    /**
     * Guards every read and write of mirror, since callers and load may run on different threads.
     */
    private val lock = Any()

    override fun grantsOf(adapterId: String): List<NetworkGrant> = synchronized(lock) {
        // filter builds a new list, so callers get a snapshot that later changes do not alter.
        mirror.filter { it.adapterId == adapterId }
    }

    fun pendingOf(adapterId: String): List<NetworkGrant> = synchronized(lock) {
        mirror.filter { it.adapterId == adapterId && !it.confirmed }
    }

    fun confirmedOf(adapterId: String): List<NetworkGrant> = synchronized(lock) {
        mirror.filter { it.adapterId == adapterId && it.confirmed }
    }

    fun grant(
        adapterId: String,
        host: String,
        ip: String,
        port: Int,
        nowMillis: Long,
    ): Boolean {
        val normalizedIp = IpAddress.normalize(ip)
        // Invalid input returns false before any state changes; for example, port 0 or 70000 is
        // rejected.
        if (!IpAddress.isIpLiteral(normalizedIp)) return false
        if (port !in 1..65535) return false
        val normalizedHost = host.trim().lowercase()
        if (normalizedHost.isEmpty()) return false
        synchronized(lock) {
            // Removing a matching entry before adding keeps at most one grant per adapter, host,
            // port and ip, and re-granting refreshes grantedAtMillis.
            mirror.removeAll {
                it.adapterId == adapterId && it.host == normalizedHost && it.port == port && it.ip == normalizedIp
            }
            mirror.add(NetworkGrant(adapterId, normalizedHost, normalizedIp, port, nowMillis, confirmed = true))
        }
        scope.launch {
            runCatching {
                dao.insert(
                    NetworkGrantEntity(
                        adapterId = adapterId,
                        host = normalizedHost,
                        ip = normalizedIp,
                        port = port,
                        confirmed = true,
                        grantedAtMillis = nowMillis,
                    ),
                )
            }
        }
        return true
    }

    fun revoke(adapterId: String, host: String, port: Int, ip: String) {
        val normalizedIp = IpAddress.normalize(ip)
        synchronized(lock) {
            mirror.removeAll {
                // Only ip is normalized here, so host must already be in the trimmed, lowercase
                // form that grant stores.
                it.adapterId == adapterId && it.host == host && it.port == port && it.ip == normalizedIp
            }
        }
        scope.launch {
            runCatching { dao.delete(adapterId, host, port, normalizedIp) }
        }
    }

    fun revokeAll(adapterId: String) {
        synchronized(lock) {
            mirror.removeAll { it.adapterId == adapterId }
        }
        scope.launch {
            runCatching { dao.deleteAllFor(adapterId) }
        }
    }

    suspend fun load() {
        // If dao.all() fails, the empty list clears the mirror.
        val rows = runCatching { dao.all() }.getOrElse { emptyList() }
        synchronized(lock) {
            mirror.clear()
            rows.mapNotNullTo(mirror) { rowToGrantOrNull(it) }
        }
    }

    private fun rowToGrantOrNull(row: NetworkGrantEntity): NetworkGrant? {
        if (row.adapterId.isBlank()) return null
        if (row.port !in 1..65535) return null
        val normalizedIp = IpAddress.normalize(row.ip)
        val normalizedHost = row.host.trim().lowercase()
        // Unconfirmed rows skip the host and IP checks and are kept as they are after normalizing.
        if (!row.confirmed) {
            return NetworkGrant(
                adapterId = row.adapterId,
                host = normalizedHost,
                ip = normalizedIp,
                port = row.port,
                grantedAtMillis = row.grantedAtMillis,
                confirmed = false,
            )
        }
        // Confirmed rows must pass the same host and IP checks that grant applies.
        if (normalizedIp.isEmpty() || normalizedHost.isEmpty()) return null
        if (!IpAddress.isIpLiteral(normalizedIp)) return null
        return NetworkGrant(
            adapterId = row.adapterId,
            host = normalizedHost,
            ip = normalizedIp,
            port = row.port,
            grantedAtMillis = row.grantedAtMillis,
            confirmed = true,
        )
    }
}
