/*
 * Sources: the adapters' load state and load issues, one row per record (expand for details,
 * enable switch, network grants, reload, delete with a confirmation), an import box for pasted
 * spec JSON, the network grant dialog, the host block list, and the 其它 section.
 */
package app.giraffe8913.mediasource.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.giraffe8913.mediasource.app.AppGraph
import app.giraffe8913.mediasource.model.SourceRecord
import app.giraffe8913.mediasource.repo.AdapterLoadState
import app.giraffe8913.mediasource.ui.AppViewModel
import app.giraffe8913.mediasource.ui.GrantDialogUi
import app.giraffe8913.mediasource.ui.UiState
import app.giraffe8913.mediasource.ui.theme.MsType
import app.giraffe8913.mediasource.ui.theme.Paper
import app.giraffe8913.mediasource.update.UpdateSource
import app.giraffe8913.mediasource.update.Updater

@Composable
fun SourcesScreen(vm: AppViewModel, state: UiState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val expanded = remember { mutableStateOf(emptySet<String>()) }
    val deleteTarget = remember { mutableStateOf<SourceRecord?>(null) }
    val blockDialog = remember { mutableStateOf(false) }
    val sourceDialog = remember { mutableStateOf(false) }
    val updatePhase = remember { mutableStateOf<UpdatePhase>(UpdatePhase.Idle) }
    val importText = remember { mutableStateOf("") }
    val importResult = remember { mutableStateOf<String?>(null) }
    val version = remember { context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty() }
    val records: List<Any?> = state.sources

    LazyColumn(Modifier.fillMaxSize()) {
        item { PageTitle("源") }
        item {
            val load = when (val s = state.adapterState) {
                AdapterLoadState.Idle -> "未加载"
                AdapterLoadState.Loading -> "正在加载…"
                is AdapterLoadState.Done -> "已加载 ${s.total} 个文件，失败 ${s.failed} 个"
                is AdapterLoadState.Failed -> "加载失败：${s.message}"
            }
            SectionHead("适配器", load)
            state.issues.forEach { issue ->
                Text("${issue.fileName} · ${issue.code} · ${issue.message}", style = MsType.meta, color = Paper.seal, modifier = Modifier.padding(16.dp, 2.dp))
            }
        }
        items(
            count = records.size,
            key = KeyAtIndex({ (it as SourceRecord).source.id }, records),
            contentType = ContentTypeAtIndex(NullItemContentType, records),
        ) { index -> SourceRecordItem(records, expanded, vm, deleteTarget, index) }
        item {
            SectionHead("导入")
            OutlinedTextField(
                value = importText.value,
                onValueChange = { importText.value = it },
                placeholder = { Text("粘贴适配器 spec JSON") },
                minLines = 3,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            )
            Row(Modifier.padding(16.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Chip("导入", selected = true) {
                    vm.importAdapter(importText.value) { error -> importResult.value = error ?: "导入成功" }
                }
                importResult.value?.let { Text(it, style = MsType.meta, color = Paper.dim) }
            }
        }
        item {
            SectionHead("网络")
            // keyed on the dialog, so that closing it reads the list again
            key(blockDialog.value) { SettingRow("主机拦截清单", "${AppGraph.blockedHosts().size} 个主机", ShowBlockDialog(blockDialog)) }
        }
        item { key(sourceDialog.value) { OtherSettingsSection(version, context, updatePhase, scope, sourceDialog, vm) } }
    }

    deleteTarget.value?.let { record ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            title = { Text("删除 ${record.source.name}？") },
            text = { Text("源文件 ${record.fileName} 将不再加载。") },
            confirmButton = {
                TextButton(onClick = {
                    deleteTarget.value = null
                    vm.deleteSource(record.source.id)
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { deleteTarget.value = null }) { Text("取消") } },
        )
    }
    state.grantDialog?.let { GrantDialog(vm, it) }
    if (blockDialog.value) BlockDialog(blockDialog)
    if (sourceDialog.value) UpdateSourceDialog(sourceDialog)
}

/** One adapter record: name and id, the enable switch, and its details and actions when expanded. */
@Composable
internal fun AdapterRecordRow(
    record: SourceRecord,
    expanded: Boolean,
    onToggle: () -> Unit,
    onDoctor: () -> Unit,
    onTest: () -> Unit,
    onSetEnabled: (Boolean) -> Unit,
    onDelete: () -> Unit,
) {
    val source = record.source
    Column(Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(16.dp, 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(source.name, style = MsType.body, color = Paper.ink)
                Text(source.id, style = MsType.meta, color = Paper.dim)
            }
            Switch(checked = record.enabled, onCheckedChange = onSetEnabled)
        }
        if (expanded) {
            Text("文件 ${record.fileName} · 版本 ${source.version} · ${source.sourceType}", style = MsType.meta, color = Paper.dim)
            Text("能力 " + source.capabilities.joinToString(" "), style = MsType.meta, color = Paper.dim)
            record.warnings.forEach { Text(it, style = MsType.meta, color = Paper.seal) }
            Row(horizontalArrangement = Arrangement.Start) {
                Chip("网络授权", false, onDoctor)
                Chip("重新加载", false, onTest)
                Chip("删除", false, onDelete)
            }
        }
    }
}

@Composable
private fun GrantDialog(vm: AppViewModel, dialog: GrantDialogUi) {
    AlertDialog(
        onDismissRequest = vm::closeGrantDialog,
        title = { Text("网络授权 · ${dialog.sourceName}") },
        text = {
            Column {
                if (dialog.probing) Text("正在解析…", style = MsType.meta, color = Paper.dim)
                dialog.error?.let { Text(it, style = MsType.meta, color = Paper.seal) }
                dialog.candidates.forEach { candidate ->
                    Text("${candidate.host}:${candidate.port}", style = MsType.body, color = Paper.ink)
                    candidate.error?.let { Text(it, style = MsType.meta, color = Paper.seal) }
                    candidate.ips.forEach { ip ->
                        Text("${ip.ip} · ${ip.kind.label}" + if (ip.granted) " · 已授权" else "", style = MsType.meta, color = Paper.dim)
                    }
                    val open = candidate.ips.filterNot { it.granted }.map { it.ip }
                    if (open.isNotEmpty()) {
                        Chip("授权 ${candidate.host}", false) { vm.confirmGrantIps(candidate.host, candidate.port, open) }
                    }
                }
                if (dialog.confirmed.isNotEmpty()) SectionHead("已授权")
                dialog.confirmed.forEach { grant ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${grant.host}:${grant.port} ${grant.ip}", style = MsType.meta, color = Paper.ink, modifier = Modifier.weight(1f))
                        Chip("撤销", false) { vm.revokeGrant(grant.host, grant.port, grant.ip) }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = vm::confirmAllListedIps) { Text("全部授权") } },
        dismissButton = {
            Row {
                TextButton(onClick = { vm.revokeAllGrants(dialog.sourceId) }) { Text("全部撤销") }
                TextButton(onClick = vm::closeGrantDialog) { Text("关闭") }
            }
        },
    )
}

@Composable
private fun BlockDialog(open: MutableState<Boolean>) {
    val hosts = remember { mutableStateOf(AppGraph.blockedHosts()) }
    val input = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { open.value = false },
        title = { Text("主机拦截清单") },
        text = {
            Column {
                hosts.value.forEach { host ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(host, style = MsType.body, color = Paper.ink, modifier = Modifier.weight(1f))
                        Chip("解除", false) {
                            AppGraph.unblockHost(host)
                            hosts.value = AppGraph.blockedHosts()
                        }
                    }
                }
                OutlinedTextField(value = input.value, onValueChange = { input.value = it }, singleLine = true, placeholder = { Text("主机名") })
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (input.value.isNotBlank()) AppGraph.blockHost(input.value)
                input.value = ""
                hosts.value = AppGraph.blockedHosts()
            }) { Text("拦截") }
        },
        dismissButton = { TextButton(onClick = { open.value = false }) { Text("关闭") } },
    )
}

@Composable
private fun UpdateSourceDialog(open: MutableState<Boolean>) {
    val context = LocalContext.current
    val saved = remember { Updater.source(context) }
    val baseUrl = remember { mutableStateOf(saved.baseUrl) }
    val token = remember { mutableStateOf(saved.token) }
    val manifestPath = remember { mutableStateOf(saved.manifestPath) }
    AlertDialog(
        onDismissRequest = { open.value = false },
        title = { Text("更新源") },
        text = {
            Column {
                OutlinedTextField(baseUrl.value, { baseUrl.value = it }, singleLine = true, label = { Text("Base URL") })
                OutlinedTextField(token.value, { token.value = it }, singleLine = true, label = { Text("Token") })
                OutlinedTextField(manifestPath.value, { manifestPath.value = it }, singleLine = true, label = { Text("清单路径") })
            }
        },
        confirmButton = {
            TextButton(onClick = {
                Updater.saveSource(context, UpdateSource(baseUrl.value, token.value, manifestPath.value))
                open.value = false
            }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = { open.value = false }) { Text("取消") } },
    )
}
