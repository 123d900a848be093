/*
 * Renders the settings rows for version, update check, update source, adapter reload and TV mode.
 * The caller owns the shared state: updatePhase supplies the update row's note and is passed to
 * checkForUpdate, while sourceDialog is only ever set to true here, so closing it is left to the
 * caller.
 */
package app.giraffe8913.mediasource.ui.screen

import android.content.Context
import android.content.Intent

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.giraffe8913.mediasource.ui.AppViewModel
import app.giraffe8913.mediasource.ui.tv.TvActivity
import app.giraffe8913.mediasource.update.Updater

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.OtherSettingsSection(
    version: String,
    context: Context,
    updatePhase: MutableState<UpdatePhase>,
    scope: CoroutineScope,
    sourceDialog: MutableState<Boolean>,
    vm: AppViewModel,
) {
    Spacer(Modifier.height(24.dp))
    SectionHead("其它", "版本 $version")

    SettingRow(
        title = "检查更新",
        note = updatePhase.value.note(version),
    ) { checkForUpdate(scope, updatePhase, context) }

    val us = Updater.source(context)
    // Cases are tried in order, so a source that is both direct and ready shows the direct-link
    // note.
    val updateSourceNote = when {
        us.direct -> "已内置直链 · 点这里可改"
        us.ready -> "AList · ${us.manifestPath}"
        else -> "未配置 · 点这里填清单地址"
    }
    // Remembering the lambda keeps the same click handler across recompositions.
    SettingRow("更新源", updateSourceNote, remember { { sourceDialog.value = true } })
    SettingRow("刷新适配器", "重新读一遍本地 spec") { vm.reloadAdapters() }
    SettingRow("TV 模式", "同一个 APK 的遥控器入口") {
        context.startActivity(Intent(context, TvActivity::class.java))
    }
}
