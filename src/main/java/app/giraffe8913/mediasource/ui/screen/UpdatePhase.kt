/*
 * Models the update flow as a closed set of phases, each carrying only the data its step needs,
 * and renders any phase as status text.
 */
package app.giraffe8913.mediasource.ui.screen

import app.giraffe8913.mediasource.update.RemoteRelease
import java.io.File

internal sealed interface UpdatePhase {
    data object Idle : UpdatePhase

    data object Checking : UpdatePhase

    data object Latest : UpdatePhase

    data class Failed(val message: String) : UpdatePhase

    data class Available(val release: RemoteRelease) : UpdatePhase

    data class Downloading(val release: RemoteRelease, val percent: Int) : UpdatePhase

    data class Ready(
        val release: RemoteRelease,
        val file: File,
    ) : UpdatePhase

    /**
     * Exhaustive when over the sealed type: a new phase won't compile until it gets a text.
     * currentVersion appears only in the Idle and Latest texts.
     */
    fun note(currentVersion: String): String =
        when (this) {
            UpdatePhase.Idle -> "当前 $currentVersion · 手动检查一次"
            UpdatePhase.Checking -> "正在读更新清单…"
            UpdatePhase.Latest -> "已是最新（$currentVersion）"
            is UpdatePhase.Failed -> message
            is UpdatePhase.Available -> "发现 ${release.versionName}，点开看说明"
            is UpdatePhase.Downloading -> "下载中 $percent%"
            is UpdatePhase.Ready -> "已下载 ${release.versionName}，待安装"
        }
}
