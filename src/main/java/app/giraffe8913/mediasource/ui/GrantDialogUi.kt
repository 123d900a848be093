package app.giraffe8913.mediasource.ui

import app.giraffe8913.mediasource.app.AppGraph
import app.giraffe8913.mediasource.security.NetworkGrant

/** 网络授权对话框的 UI 状态。 */
data class GrantDialogUi(
    val sourceId: String,
    val sourceName: String,
    val probing: Boolean = true,
    val candidates: List<AppGraph.GrantCandidate> = emptyList(),
    val confirmed: List<NetworkGrant> = emptyList(),
    val pending: List<NetworkGrant> = emptyList(),
    val error: String? = null
)
