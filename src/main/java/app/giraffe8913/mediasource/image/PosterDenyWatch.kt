/*
 * Keeps an in-memory map from adapterId|host|port keys to the time each denial was last recorded;
 * hostsOf parses those keys back into (host, port) pairs.
 */
package app.giraffe8913.mediasource.image

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Remembers denied (host, port) origins per adapter. Persists nothing:
 * entries live in memory for the process lifetime until [clear].
 */
object PosterDenyWatch {

    private val seen = ConcurrentHashMap<String, Long>()

    fun record(adapterId: String, host: String, port: Int) {
        // Normalizing the host means differences in case or surrounding spaces never split one
        // host into two keys.
        val h = host.trim().lowercase(Locale.ROOT)
        seen["$adapterId|$h|$port"] = System.currentTimeMillis()
    }

    /** Distinct denied (host, port) pairs recorded for [adapterId]. */
    fun hostsOf(adapterId: String): List<Pair<String, Int>> = seen.keys
        .mapNotNull { key ->
            val parts = key.split('|')
            // A '|' inside adapterId or host yields more than three parts, so such entries are
            // never returned.
            if (parts.size != 3 || parts[0] != adapterId) return@mapNotNull null
            val port = parts[2].toIntOrNull() ?: return@mapNotNull null
            parts[1] to port
        }
        .distinct()

    fun clear() = seen.clear()
}
