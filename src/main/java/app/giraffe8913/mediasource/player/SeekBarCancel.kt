/*
 * Ends a progress-bar drag without changing the playback position, clearing the interaction flag
 * and the preview.
 */
package app.giraffe8913.mediasource.player

/** Cancel the seek preview without committing a new playback position. */
internal class SeekBarCancel(
    private val ui: PlayerUiState,
) : () -> Unit {
    override fun invoke() {
        ui.interacting = false
        ui.seekPreviewMs = null
    }
}
