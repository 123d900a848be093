/*
 * Hosts the TV screen as a row: a fixed-width column of tab labels on the left picks which tab's
 * content fills the remaining space. Whether a detail is open comes from the view model's state.
 * Two focus requesters steer the D-pad. The nav requester is attached only to the current tab's
 * label, and the detail requester is handed to the tab content. An effect keyed on the detail
 * moves focus into the detail when it opens and back to the current label when it closes.
 */
package app.giraffe8913.mediasource.ui.tv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.giraffe8913.mediasource.ui.AppViewModel
import app.giraffe8913.mediasource.ui.PlaybackEffect
import app.giraffe8913.mediasource.ui.Tab
import app.giraffe8913.mediasource.ui.TabContent
import app.giraffe8913.mediasource.ui.theme.MediaSourceTheme

/** TV entry. Reuses the app's tab screens; navigation runs through a D-pad focused tab column. */
class TvActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme wraps the whole tree, so every composable below reads its colors and
        // typography from it.
        setContent { MediaSourceTheme(true) { TvApp() } }
    }

    @Composable
    fun TvApp(vm: AppViewModel = viewModel()) {
        val state by vm.state.collectAsStateWithLifecycle()
        // The selected index survives activity recreation. It is passed through TvNav.clamp with
        // the entry count before indexing Tab.entries, so the lookup on the next line uses that
        // result rather than the raw saved value.
        var tabIndex by rememberSaveable { mutableIntStateOf(0) }
        val tab = Tab.entries[TvNav.clamp(tabIndex, Tab.entries.size)]
        val navFocus = remember { FocusRequester() }
        val detailFocus = remember { FocusRequester() }
        // This flag separates a detail that just closed from the detail being null at first
        // composition. Without it, the first run of the effect below would issue a second nav
        // focus request on startup.
        val hadDetail = remember { mutableStateOf(false) }
        PlaybackEffect(vm)

        // Back closes an open detail first; otherwise it falls through to the system.
        BackHandler(enabled = state.detail != null) { vm.closeDetail() }
        LaunchedEffect(Unit) {
            // The target may not be composed yet; a later transition retries.
            try { navFocus.requestFocus() } catch (_: Exception) { }
        }
        // Keyed on the detail value, the effect reruns on every change. That includes switching
        // from one detail to another, which requests detail focus again.
        LaunchedEffect(state.detail) {
            if (state.detail != null) {
                hadDetail.value = true
                try { detailFocus.requestFocus() } catch (_: Exception) { }
            } else if (hadDetail.value) {
                hadDetail.value = false
                try { navFocus.requestFocus() } catch (_: Exception) { }
            }
        }

        Row(Modifier.fillMaxSize()) {
            Column(
                Modifier
                    .width(180.dp)
                    .fillMaxHeight()
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(16.dp)
            ) {
                Text("MediaSource", style = MaterialTheme.typography.titleMedium)
                Tab.entries.forEachIndexed { index, candidate ->
                    var focused by remember { mutableStateOf(false) }
                    Text(
                        candidate.label,
                        style = MaterialTheme.typography.titleSmall,
                        color = if (tab == candidate) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier
                            .padding(vertical = 6.dp)
                            .then(if (index == tabIndex) Modifier.focusRequester(navFocus) else Modifier)
                            .onFocusChanged { focused = it.isFocused }
                            .then(if (focused) Modifier.border(2.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(8.dp)) else Modifier)
                            .padding(horizontal = 10.dp, vertical = 6.dp)
                            .clickable(enabled = state.detail == null) { tabIndex = index }
                            .focusable(state.detail == null),
                    )
                }
                Text(
                    "方向键移动，OK 确认，返回键退出",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Box(Modifier.fillMaxSize()) {
                // The content receives detailFocus so the detail it renders can attach the
                // requester. The lambda closes the detail.
                TabContent(
                    tab, vm, state,
                    { vm.closeDetail() },
                    detailFocus,
                    false,
                )
            }
        }
    }
}
