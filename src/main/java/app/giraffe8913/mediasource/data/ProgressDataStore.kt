/*
 * Persists playback progress in a Preferences DataStore, one string entry per video under a
 * "v:"-prefixed key, plus a boolean migration flag. Writes go through edit, reads take the first
 * snapshot of the data flow, and entries are packed by encode and unpacked by decode, which drops
 * malformed values instead of failing.
 */
package app.giraffe8913.mediasource.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

class ProgressDataStore(
    private val context: Context
) : MutableProgressSource {
    override suspend fun put(item: ProgressItem) {
        val normalized = MediaRules.normalize(item)
        context.progressDataStore.edit { prefs ->
            prefs[key(normalized.videoKey)] = encode(normalized)
        }
    }

    override suspend fun get(videoKey: String): ProgressItem? {
        val prefs = context.progressDataStore.data.first()
        return prefs[key(videoKey)]?.let { decode(videoKey, it) }
    }

    override suspend fun all(): List<ProgressItem> {
        val prefs = context.progressDataStore.data.first()
        // The migration flag holds a Boolean, so the String cast skips it, and entries that fail
        // to decode are dropped too.
        return prefs.asMap().mapNotNull { (k, v) ->
            val videoKey = k.name.removePrefix("v:")
            (v as? String)?.let { decode(videoKey, it) }
        }
    }

    override suspend fun clear() {
        // Also removes the migration flag, so isMigrationDone reads false afterwards.
        context.progressDataStore.edit { prefs ->
            prefs.clear()
        }
    }

    /**
     * Hands this store and the flag read and write to ProgressMigrator as callbacks and returns
     * its Int result.
     */
    suspend fun migrateTo(target: ProgressStore): Int =
        ProgressMigrator(
            this,
            target,
            { isMigrationDone() },
            { markMigrationDone() }
        ).migrate()

    suspend fun isMigrationDone(): Boolean {
        val prefs = context.progressDataStore.data.first()
        // An absent flag counts as not done.
        return prefs[MIGRATION_DONE] ?: false
    }

    suspend fun markMigrationDone() {
        context.progressDataStore.edit { prefs ->
            prefs[MIGRATION_DONE] = true
        }
    }

    override suspend fun remove(videoKey: String) {
        context.progressDataStore.edit { prefs ->
            prefs.remove(key(videoKey))
        }
    }

    private fun key(videoKey: String) = stringPreferencesKey("v:$videoKey")

    // Stored as "line|episode|position|duration|updatedAt".
    private fun encode(item: ProgressItem): String =
        listOf(
            item.lineIndex,
            item.episodeIndex,
            item.positionMs,
            item.durationMs,
            item.updatedAtMillis
        ).joinToString("|")

    private fun decode(videoKey: String, raw: String): ProgressItem? {
        val p = raw.split("|")
        if (p.size != 5) return null
        // The return inside this inline lambda exits decode itself.
        val nums = p.map { it.toLongOrNull() ?: return null }
        return ProgressItem(
            videoKey = videoKey,
            lineIndex = nums[0].toInt(),
            episodeIndex = nums[1].toInt(),
            positionMs = nums[2],
            durationMs = nums[3],
            updatedAtMillis = nums[4]
        )
    }
    companion object {
        private val MIGRATION_DONE =
            booleanPreferencesKey("progress_migration_done_v2")
    }
}

/*
 * Declares the app-wide "playback_progress" DataStore that ProgressDataStore reads and writes.
 */

internal val Context.progressDataStore by preferencesDataStore(name = "playback_progress")
