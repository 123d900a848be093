/*
 * Holds the detail screen state: the loaded snapshot, a line index defaulting to 0, an episode
 * defaulting to 1, and a resumable offset in milliseconds.
 */
package app.giraffe8913.mediasource.ui

import app.giraffe8913.mediasource.model.PlayLine
import app.giraffe8913.mediasource.repo.DetailSnapshot

data class DetailUi(
    val snapshot: DetailSnapshot,
    val selectedLine: Int = 0,
    val selectedEpisode: Int = 1,
    val resumableMs: Long = 0L,
) {
    val lines: List<PlayLine> get() = snapshot.lines
}
