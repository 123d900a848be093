/*
 * Adapts the controller's play toggle to a callback with no arguments, with no lock check or
 * label.
 */
package app.giraffe8913.mediasource.player

/** Toggle play/pause when the overlay button is tapped. */
internal class OverlayTogglePlay(
    private val controller: PlayerController,
) : () -> Unit {
    override fun invoke() {
        controller.togglePlay()
    }
}
