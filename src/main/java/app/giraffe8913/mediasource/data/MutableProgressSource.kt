/*
 * A progress store that can also delete one entry by videoKey.
 */
package app.giraffe8913.mediasource.data

interface MutableProgressSource : ProgressStore {
    suspend fun remove(videoKey: String)
}
