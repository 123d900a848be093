/*
 * The update row's one entry, stepping the flow by the current phase: from Idle, Latest or Failed
 * it checks, from Available it downloads, from Ready it installs, and while Checking or
 * Downloading it does nothing.
 */
package app.giraffe8913.mediasource.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import app.giraffe8913.mediasource.model.Outcome
import app.giraffe8913.mediasource.update.Updater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * client is a factory, called only inside the launched coroutine. The default builds one with
 * Updater from the context.
 */
internal fun checkForUpdate(
    scope: CoroutineScope,
    phase: MutableState<UpdatePhase>,
    context: Context,
    client: () -> OkHttpClient = { Updater.trustedClient(context) },
) {
    when (val current = phase.value) {
        // While a check or download runs, a further tap does nothing, so no second job starts.
        UpdatePhase.Checking, is UpdatePhase.Downloading -> Unit
        is UpdatePhase.Ready -> Updater.install(context, current.file)
        is UpdatePhase.Available -> {
            // Set before launching, so a tap arriving before the coroutine runs hits the no-op
            // branch.
            phase.value = UpdatePhase.Downloading(current.release, 0)
            scope.launch {
                // Each percent update republishes Downloading with the same release.
                val result = Updater.download(context, current.release, { percent ->
                    phase.value = UpdatePhase.Downloading(current.release, percent)
                }, client())
                // The downloaded file goes into Ready, and the next call installs it.
                phase.value = when (result) {
                    is Outcome.Ok -> UpdatePhase.Ready(current.release, result.value)
                    is Outcome.Err -> UpdatePhase.Failed(result.message)
                }
            }
        }
        UpdatePhase.Idle, UpdatePhase.Latest, is UpdatePhase.Failed -> {
            // Set synchronously, for the same reason as in the download branch.
            phase.value = UpdatePhase.Checking
            scope.launch {
                // Ok with null means no newer release, which gives Latest.
                phase.value = when (val result = Updater.check(context, client())) {
                    is Outcome.Ok -> result.value?.let { UpdatePhase.Available(it) } ?: UpdatePhase.Latest
                    is Outcome.Err -> UpdatePhase.Failed(result.message)
                }
            }
        }
    }
}
