/*
 * Holds playback progress in memory with one entry per videoKey, normalized before storing so a
 * position is never negative and never past a known duration.
 */
package app.giraffe8913.mediasource.data

class InMemoryProgressStore : ProgressStore {
    private val map = LinkedHashMap<String, ProgressItem>()
    override suspend fun put(item: ProgressItem) { map[item.videoKey] = MediaRules.normalize(item) }
    override suspend fun get(videoKey: String): ProgressItem? = map[videoKey]
    override suspend fun all(): List<ProgressItem> = map.values.toList()
    override suspend fun clear() { map.clear() }
}
