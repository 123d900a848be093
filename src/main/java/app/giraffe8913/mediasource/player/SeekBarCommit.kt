/*
 * Ends a progress-bar drag by seeking to the preview when one exists and then clearing it. A null
 * preview seeks nothing.
 */
package app.giraffe8913.mediasource.player

/** Commit the seek preview and clear interaction. */
internal class SeekBarCommit(
    private val ui: PlayerUiState,
    private val controller: PlayerController,
) : () -> Unit {
    override fun invoke() {
        ui.interacting = false
        ui.seekPreviewMs?.let { controller.seekTo(it) }
        ui.seekPreviewMs = null
    }
}
