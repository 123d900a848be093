/*
 * Keeps blocked hostnames in an in-memory set for synchronous checks and mirrors each change into
 * a Preferences DataStore in the background. block and unblock update the set first, then launch
 * the write on the supplied scope, where runCatching discards any failure. load must run to bring
 * persisted entries into the set; until then isBlocked sees only hosts added during this session.
 * Every input passes through normalize, so stored keys and lookups use the same form.
 */
package app.giraffe8913.mediasource.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import app.giraffe8913.mediasource.security.BlockList
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * DataStore-backed [BlockList].
 *
 * Storage: A local Preferences DataStore file holds rows keyed `blocked:<host>`.
 * An in-memory mirror serves [isBlocked] synchronously.
 *
 * Hostnames are stored lowercased; subdomain matching is handled at decision
 * time via [BlockList.isBlocked].
 */
class BlockListDataStore(
    private val context: Context,
    private val scope: CoroutineScope,
) : BlockList {

    /** In-memory mirror for synchronous reads. Populated by [load]. */
    private val hosts = ConcurrentHashMap.newKeySet<String>()

    override fun isBlocked(host: String): Boolean {
        val normalized = host.normalize()
        if (normalized.isEmpty()) return false
        if (hosts.isEmpty()) return false
        // Match exact host OR any subdomain ("tracker.example.com" matches "example.com").
        return hosts.any { normalized == it || normalized.endsWith(".$it") }
    }

    /**
     * Returns a sorted copy, so callers never see later changes to the set.
     */
    fun snapshot(): List<String> = hosts.sorted()

    fun block(host: String) {
        val normalized = host.normalize()
        if (normalized.isEmpty()) return
        hosts.add(normalized)
        // The caller returns before the disk write runs, so memory can be ahead of storage.
        scope.launch {
            runCatching {
                context.blockListDataStore.edit { prefs ->
                    prefs[key(normalized)] = true
                }
            }
        }
    }

    /**
     * Removes only the exact entry; a still-blocked parent domain keeps matching this host.
     */
    fun unblock(host: String) {
        val normalized = host.normalize()
        hosts.remove(normalized)
        scope.launch {
            runCatching {
                context.blockListDataStore.edit { prefs ->
                    prefs.remove(key(normalized))
                }
            }
        }
    }

    /**
     * One-shot load of persisted hostnames into the in-memory mirror.
     * Returns the loaded list.
     */
    suspend fun load(): List<String> {
        val prefs = context.blockListDataStore.data.first()
        // Only keys with the blocked: prefix count, and the prefix is stripped to recover the
        // host.
        val loaded = prefs.asMap().keys
            .filter { it.name.startsWith(PREFIX) }
            .map { it.name.removePrefix(PREFIX) }
            .toSet()
        // Merges into the set without clearing it, so hosts blocked before load remain.
        hosts.addAll(loaded)
        return loaded.toList()
    }

    private fun String.normalize(): String =
        trim().lowercase()
            .removePrefix("http://")
            .removePrefix("https://")
            .substringBefore('/')
            .substringBefore(':')
            .trimEnd('.')

    /**
     * "example.com" is stored under the key "blocked:example.com".
     */
    private fun key(host: String): Preferences.Key<Boolean> =
        booleanPreferencesKey(PREFIX + host)

    private companion object {
        const val PREFIX = "blocked:"
    }
}

/*
 * Declares the host_blocklist Preferences DataStore that BlockListDataStore reads and edits
 * through this Context extension.
 */

internal val Context.blockListDataStore: DataStore<Preferences> by preferencesDataStore(name = "host_blocklist")
