/*
 * Detail: cover, title and facts, the favorite toggle, the lines and the selected line's
 * episodes (a tap plays one), and the resume point when there is one. The given focus requester
 * sits on the first control, the back button.
 */
package app.giraffe8913.mediasource.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.giraffe8913.mediasource.ui.AppViewModel
import app.giraffe8913.mediasource.ui.DetailUi
import app.giraffe8913.mediasource.ui.theme.MsType
import app.giraffe8913.mediasource.ui.theme.Paper

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DetailScreen(vm: AppViewModel, detail: DetailUi, onBack: () -> Unit, focusRequester: FocusRequester? = null) {
    // Collected here only to tell whether this video is a favorite.
    val state by vm.state.collectAsStateWithLifecycle()
    val video = detail.snapshot.detail.video
    // Favorites store the key as a string, so the video key is compared in its toString form.
    val key = video.key.toString()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        // The focus requester is applied before focusable so that requesting focus lands on this
        // back control. With no requester the chain is unchanged.
        Text(
            "‹ 返回",
            style = MsType.body,
            color = Paper.seal,
            modifier = Modifier
                .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                .focusable()
                .clickable(onClick = onBack)
                .padding(vertical = 8.dp),
        )
        Row {
            Poster(video, Modifier.width(120.dp).aspectRatio(0.7f))
            Column(Modifier.padding(start = 16.dp)) {
                Text(video.title, style = MsType.pageTitle, color = Paper.ink)
                // Missing remarks, year or area are dropped before the genres are appended.
                // Remarks "HD", no year or area, and genres A and B give "HD · A · B".
                val facts = listOfNotNull(video.remarks, video.year?.toString(), video.area) + video.genres
                Text(facts.joinToString(" · "), style = MsType.meta, color = Paper.dim)
                // Recomputed on each state change by scanning the favorites list. The chip then
                // reads 已收藏 or 收藏 to match.
                val favorite = state.favorites.any { it.videoKey == key }
                Chip(if (favorite) "已收藏" else "收藏", favorite) { vm.toggleFavorite(video) }
            }
        }
        video.description?.let { Text(it, style = MsType.body, color = Paper.ink, modifier = Modifier.padding(vertical = 12.dp)) }
        // Shown only for a positive resume point. Minutes are not wrapped into hours: 754000 ms
        // reads 12:34 and 3725000 ms reads 62:05.
        if (detail.resumableMs > 0) {
            val seconds = detail.resumableMs / 1000
            Text(
                "上次看到 第${detail.selectedEpisode}集 %d:%02d".format(seconds / 60, seconds % 60),
                style = MsType.meta,
                color = Paper.seal,
            )
        }
        SectionHead("线路")
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            // A line chip is selected by its index, and a tap passes that index to vm.selectLine.
            detail.lines.forEachIndexed { index, line ->
                Chip(line.lineName, index == detail.selectedLine) { vm.selectLine(index) }
            }
        }
        SectionHead("选集")
        FlowRow {
            // getOrNull leaves the episode row empty when selectedLine is out of range. An episode
            // with no name is labelled 第n集 from its index.
            detail.lines.getOrNull(detail.selectedLine)?.episodes?.forEach { episode ->
                Chip(episode.name ?: "第${episode.index}集", episode.index == detail.selectedEpisode) { vm.play(episode.index) }
            }
        }
    }
}
