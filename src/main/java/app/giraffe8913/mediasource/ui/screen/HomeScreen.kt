/*
 * Browse: pick an enabled source, then 全部 (a merged list of up to six categories) or one
 * category, and page through its poster grid. A tap opens the detail.
 */
package app.giraffe8913.mediasource.ui.screen

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.giraffe8913.mediasource.ui.AppViewModel
import app.giraffe8913.mediasource.ui.UiState
import app.giraffe8913.mediasource.ui.theme.MsType
import app.giraffe8913.mediasource.ui.theme.Paper

@Composable
fun HomeScreen(vm: AppViewModel, state: UiState) {
    Column(Modifier.fillMaxSize()) {
        PageTitle("首页")
        // Only enabled records are offered; disabled sources never appear as chips.
        val enabled = state.sources.filter { it.enabled }
        if (enabled.isEmpty()) {
            Text("还没有可用的源：到「源」页启用或导入一个。", style = MsType.body, color = Paper.dim, modifier = Modifier.padding(16.dp))
            // Column is inline, so this return leaves HomeScreen, and nothing below the hint is
            // drawn.
            return
        }
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            // A source chip is selected when its id equals selectedSourceId.
            enabled.forEach { record ->
                Chip(record.source.name, record.source.id == state.selectedSourceId) { vm.selectSource(record.source.id) }
            }
        }
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            // A null category id stands for 全部, the merged list.
            Chip("全部", state.selectedCategoryId == null) { vm.selectCategory(null) }
            state.categories.forEach { category ->
                Chip(category.name, category.id == state.selectedCategoryId) { vm.selectCategory(category.id) }
            }
        }
        // The loading line and the error line can show together.
        if (state.loading) Text("加载中…", style = MsType.meta, color = Paper.dim, modifier = Modifier.padding(16.dp, 4.dp))
        state.error?.let { Text(it, style = MsType.meta, color = Paper.seal, modifier = Modifier.padding(16.dp, 4.dp)) }
        // With no next page, onEnd is null, so the grid has no handler that could ask for more.
        PosterGrid(
            state.items,
            onOpen = vm::openDetail,
            onEnd = if (state.nextPage != null) vm::loadMore else null,
        )
    }
}
