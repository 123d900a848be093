/*
 * Keeps per-source enabled flags and a set of deleted source ids in memory, and mirrors every
 * change to a preferences DataStore. Writes update the in-memory map or set at once, then launch
 * an edit on the given scope, so the stored copy lags behind and write errors are swallowed.
 * `load` and `loadDeleted` read the stored entries once and merge them into memory, so they should
 * run before snapshots are relied on.
 */
package app.giraffe8913.mediasource.data

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore

import app.giraffe8913.mediasource.repo.EnabledStateStore

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class AdapterStateDataStore(
    private val context: Context,
    private val scope: CoroutineScope,
) : EnabledStateStore {
    /**
     * Enabled flags by source id; `persist` writes here first, so `snapshot` reflects a change
     * before it reaches disk.
     */
    private val values = ConcurrentHashMap<String, Boolean>()
    private val deletedIds = ConcurrentHashMap.newKeySet<String>()

    /**
     * Returns a copy, so later writes don't change a snapshot already handed out.
     */
    override fun snapshot(): Map<String, Boolean> = values.toMap()

    override fun persist(sourceId: String, enabled: Boolean) {
        values[sourceId] = enabled
        scope.launch {
            // Write failures are ignored; the in-memory value stays.
            runCatching {
                context.adapterStateDataStore.edit { prefs ->
                    prefs[key(sourceId)] = enabled
                }
            }
        }
    }

    /** Reads the stored enabled flags and merges them into the in-memory state. */
    suspend fun load(): Map<String, Boolean> {
        val prefs = context.adapterStateDataStore.data.first()
        // Entries are picked by key prefix, so the deleted markers in the same store are skipped.
        // For example, "enabled:abc" = true becomes "abc" → true, while "deleted:abc" is dropped.
        val loaded = prefs.asMap()
            .filter { (k, v) -> v is Boolean && k.name.startsWith(PREFIX) }
            .mapKeys { (k, _) -> k.name.removePrefix(PREFIX) }
            .mapValues { (_, v) -> v as Boolean }
        // The loaded flags are merged, not swapped in: ids set in memory but not stored stay, and
        // stored values overwrite ids already in memory.
        values.putAll(loaded)
        return loaded
    }

    private fun key(sourceId: String) = booleanPreferencesKey("$PREFIX$sourceId")

    // ====== Deletion state, kept in the same store as the enabled flags ======

    fun deletedSnapshot(): Set<String> = deletedIds.toSet()

    fun persistDeleted(sourceId: String) {
        deletedIds.add(sourceId)
        scope.launch {
            runCatching {
                context.adapterStateDataStore.edit { prefs ->
                    prefs[deletedKey(sourceId)] = true
                }
            }
        }
    }

    fun forgetDeleted(sourceId: String) {
        deletedIds.remove(sourceId)
        scope.launch {
            runCatching {
                context.adapterStateDataStore.edit { prefs ->
                    prefs.remove(deletedKey(sourceId))
                }
            }
        }
    }

    suspend fun loadDeleted(): Set<String> {
        val prefs = context.adapterStateDataStore.data.first()
        // Only the key name counts here; the stored value is never read.
        val loaded = prefs.asMap().keys.filter { it.name.startsWith(DELETED_PREFIX) }
            .mapTo(mutableSetOf()) { it.name.removePrefix(DELETED_PREFIX) }
        deletedIds.addAll(loaded)
        return loaded
    }

    private fun deletedKey(sourceId: String) = booleanPreferencesKey("$DELETED_PREFIX$sourceId")

    /**
     * These prefixes keep the two kinds of entry apart within one store.
     */
    private companion object {
        const val PREFIX = "enabled:"
        const val DELETED_PREFIX = "deleted:"
    }
}

/*
 * Declares a Preferences DataStore file named adapter_state that any Context can reach through
 * this extension property.
 */

internal val Context.adapterStateDataStore: DataStore<Preferences> by preferencesDataStore(name = "adapter_state")
