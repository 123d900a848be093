/*
 * Runs under a lock shared by all instances; checks the done flag, then moves entries from legacy
 * to target by timestamp.
 */
package app.giraffe8913.mediasource.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** One-shot copy of the legacy progress source into the target store, deleting each legacy entry
 *  once it is handled. An existing target entry is only overwritten by a newer legacy one. The run
 *  is marked done once the legacy source is empty. */
class ProgressMigrator(
  private val legacy: MutableProgressSource,
  private val target: ProgressStore,
  private val isDone: suspend () -> Boolean = { false },
  private val markDone: suspend () -> Unit = {},
) {
  // Counts every handled legacy entry, including ones the target kept because its timestamp was
  // newer or equal.
  suspend fun migrate(): Int =
    lock.withLock {
      if (isDone()) return 0
      var copied = 0
      for (item in legacy.all()) {
        val existing = target.get(item.videoKey)
        if (existing == null || existing.updatedAtMillis < item.updatedAtMillis) {
          target.put(item)
        }
        legacy.remove(item.videoKey)
        copied++
      }
      // Rereads the source, so entries added during the run leave the flag unset and the next call
      // retries.
      if (legacy.all().isEmpty()) markDone()
      return copied
    }

  private companion object {
    val lock = Mutex()
  }
}
