/*
 * Starts playback of one episode in three steps: the repository resolves the episode on the
 * selected line, a resume position is chosen from saved progress, and PlaybackRequestFactory
 * builds the launch target from both. When both steps succeed, a history entry is recorded first
 * and then a PlaybackCommand is emitted. A failure at either step only sets the state message, so
 * nothing is recorded or emitted.
 */
package app.giraffe8913.mediasource.ui

import app.giraffe8913.mediasource.app.AppGraph
import app.giraffe8913.mediasource.data.HistoryItem
import app.giraffe8913.mediasource.data.MediaRules
import app.giraffe8913.mediasource.model.Outcome
import app.giraffe8913.mediasource.player.PlaybackRequestFactory

internal suspend fun AppViewModel.playEpisode(detail: DetailUi, episodeIndex: Int) {
    val snapshot = detail.snapshot

    when (val play = AppGraph.repository.play(snapshot, detail.selectedLine, episodeIndex)) {
        is Outcome.Ok -> {
            val saved = progress.get(snapshot.videoKey.toString())
            // Resume applies only when the saved progress is for this same episode index. For
            // example, progress saved at episode 3 while episode 4 is played gives a position of
            // 0.
            val position = if (saved != null && saved.episodeIndex == episodeIndex) {
                MediaRules.resumePosition(saved)
            } else {
                0L
            }

            when (val launch = PlaybackRequestFactory.build(play.value, position)) {
                is Outcome.Ok -> {
                    // The entry stores the chosen start position and a duration of 0L.
                    history.record(
                        HistoryItem(
                            videoKey = snapshot.videoKey.toString(),
                            sourceId = snapshot.videoKey.sourceId,
                            title = snapshot.detail.video.title,
                            cover = snapshot.detail.video.cover,
                            lineIndex = detail.selectedLine,
                            episodeIndex = episodeIndex,
                            positionMs = position,
                            durationMs = 0L,
                            updatedAtMillis = System.currentTimeMillis(),
                        ),
                    )
                    // The tryEmit result is not checked, so a rejected emission shows no message.
                    _playback.tryEmit(
                        PlaybackCommand(
                            target = launch.value,
                            videoKey = snapshot.videoKey.toString(),
                            adapterId = snapshot.videoKey.sourceId,
                            title = snapshot.detail.video.title,
                            lineIndex = detail.selectedLine,
                            episodeIndex = episodeIndex,
                        ),
                    )
                }
                is Outcome.Err -> _state.value = _state.value.copy(message = launch.message)
            }
        }
        is Outcome.Err -> _state.value = _state.value.copy(message = describe(play))
    }
}
