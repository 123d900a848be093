/*
 * Pairs a source with its file name, enabled state, last load time, last error and warnings.
 */
package app.giraffe8913.mediasource.model

data class SourceRecord(
    val source: Source,
    val fileName: String,
    val enabled: Boolean = true,
    val lastLoadedAtMillis: Long = 0L,
    val lastError: String? = null,
    val warnings: List<String> = emptyList(),
)
