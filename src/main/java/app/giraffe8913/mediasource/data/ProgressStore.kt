/*
 * Progress storage keyed by video key, which the migrator reads and writes.
 */
package app.giraffe8913.mediasource.data

interface ProgressStore {
  suspend fun all(): List<ProgressItem>

  suspend fun get(videoKey: String): ProgressItem?

  suspend fun put(item: ProgressItem)

  suspend fun clear()
}
