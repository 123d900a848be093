/*
 * Models one adapter's record load as idle, loading, done with counts, or failed with a message.
 */
package app.giraffe8913.mediasource.repo

/** Load lifecycle for one adapter's records. */
sealed interface AdapterLoadState {
    data object Idle : AdapterLoadState
    data object Loading : AdapterLoadState

    /** Loading finished.
     *
     * [loadedAtMillis] is when this load finished (epoch millis), [total] the number of
     * records and [failed] how many of them failed to load. */
    data class Done(val loadedAtMillis: Long, val total: Int, val failed: Int) : AdapterLoadState
    /**
     * Failed holds only a message, with none of the counts or timestamp that Done carries.
     */
    data class Failed(val message: String) : AdapterLoadState
}
