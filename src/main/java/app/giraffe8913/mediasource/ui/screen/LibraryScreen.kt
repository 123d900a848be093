/*
 * Library: favorites, then history with line, episode and position; each opens its detail.
 */
package app.giraffe8913.mediasource.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.giraffe8913.mediasource.ui.AppViewModel
import app.giraffe8913.mediasource.ui.UiState
import app.giraffe8913.mediasource.ui.theme.MsType
import app.giraffe8913.mediasource.ui.theme.Paper

@Composable
fun LibraryScreen(vm: AppViewModel, state: UiState) {
    LazyColumn(Modifier.fillMaxSize()) {
        item { PageTitle("收藏/历史") }
        item { SectionHead("收藏", "${state.favorites.size}") }
        if (state.favorites.isEmpty()) item { Empty("还没有收藏") }
        items(state.favorites, key = { "f:" + it.videoKey }) { fav ->
            Row(fav.title, null) { vm.openDetailByRecord(fav.sourceId, fav.videoKey, fav.title, fav.cover) }
        }
        item { SectionHead("历史", "${state.history.size}") }
        if (state.history.isEmpty()) item { Empty("还没有播放记录") }
        items(state.history, key = { "h:" + it.videoKey }) { h ->
            val seconds = h.positionMs / 1000
            Row(h.title, "线路${h.lineIndex + 1} · 第${h.episodeIndex}集 · %d:%02d".format(seconds / 60, seconds % 60)) {
                vm.openDetailByRecord(h.sourceId, h.videoKey, h.title, h.cover)
            }
        }
    }
}

@Composable
private fun Row(title: String, note: String?, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp, 10.dp)) {
        Text(title, style = MsType.body, color = Paper.ink)
        if (note != null) Text(note, style = MsType.meta, color = Paper.dim)
    }
}

@Composable
private fun Empty(text: String) {
    Text(text, style = MsType.meta, color = Paper.dim, modifier = Modifier.padding(16.dp, 8.dp))
}
