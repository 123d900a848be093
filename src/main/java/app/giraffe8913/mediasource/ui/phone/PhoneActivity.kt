/*
 * Draws the phone's bottom tab bar: a thin divider, then one equal-width cell per Tab entry
 * showing its label and a short underline. It holds no selection state. The caller passes the
 * current tab and gets taps through onSelect, so the highlight moves only when the caller
 * recomposes with a new current.
 */
package app.giraffe8913.mediasource.ui.phone

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.giraffe8913.mediasource.ui.AppViewModel
import app.giraffe8913.mediasource.ui.PlaybackEffect
import app.giraffe8913.mediasource.ui.TabContent
import app.giraffe8913.mediasource.ui.theme.MediaSourceTheme
import app.giraffe8913.mediasource.ui.theme.Radius
import kotlinx.coroutines.delay
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.giraffe8913.mediasource.ui.Tab
import app.giraffe8913.mediasource.ui.theme.MsType
import app.giraffe8913.mediasource.ui.theme.Paper

/** Phone entry: the four tabs over the dock, the detail sheet, messages and playback. */
class PhoneActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MediaSourceTheme { PhoneApp() } }
    }

    @Composable
    private fun PhoneApp(vm: AppViewModel = viewModel()) {
        val state by vm.state.collectAsStateWithLifecycle()
        var tab by rememberSaveable { mutableStateOf(Tab.HOME) }
        PlaybackEffect(vm)
        // Back closes an open detail first; otherwise it falls through to the system.
        BackHandler(enabled = state.detail != null) { vm.closeDetail() }
        val message = state.message
        LaunchedEffect(message) {
            if (message != null) {
                delay(2_500)
                vm.clearMessage()
            }
        }
        Column(Modifier.fillMaxSize().background(Paper.bg)) {
            Box(Modifier.weight(1f).fillMaxWidth()) {
                TabContent(tab, vm, state, { vm.closeDetail() })
                if (message != null) {
                    Text(
                        message,
                        style = MsType.body,
                        color = Paper.bg,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(16.dp)
                            .background(Paper.ink, RoundedCornerShape(Radius.control))
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                    )
                }
            }
            PaperDock(tab) { tab = it }
        }
    }
}

/** 手机底部 tab 停靠栏：选中项加粗并以下划线标记。 */
@Composable
private fun PaperDock(current: Tab, onSelect: (Tab) -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().background(Paper.bg),
    ) {
        HorizontalDivider(thickness = 1.dp, color = Paper.line)
        Row(modifier = Modifier.fillMaxWidth().height(54.dp)) {
            // Cells follow Tab.entries order from left to right, and weight(1f) splits the row
            // evenly, so four tabs each take a quarter.
            Tab.entries.forEach { tab ->
                val on = tab == current
                // The whole cell is clickable, and tapping the already-selected tab still calls
                // onSelect.
                Column(
                    modifier = Modifier.weight(1f).fillMaxHeight().clickable { onSelect(tab) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text(
                        text = tab.label,
                        style = MsType.body.copy(fontSize = 13.sp),
                        fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                        color = if (on) Paper.seal else Paper.dim,
                    )
                    Spacer(Modifier.height(3.dp))
                    // Unselected tabs keep a zero-width bar instead of dropping it, so every cell
                    // reserves the same 3dp spacer plus 2dp height and all labels stay aligned.
                    Box(modifier = Modifier.width(if (on) 14.dp else 0.dp).height(2.dp).background(Paper.seal))
                }
            }
        }
    }
}
