/*
 * Small pieces the tab screens share in the Paper theme: a page title, a section head, a tappable
 * chip, a settings row, and the poster grid with its cards.
 */
package app.giraffe8913.mediasource.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import app.giraffe8913.mediasource.image.PosterRequest
import app.giraffe8913.mediasource.model.Video
import app.giraffe8913.mediasource.ui.theme.MsType
import app.giraffe8913.mediasource.ui.theme.Paper
import app.giraffe8913.mediasource.ui.theme.Radius
import coil.compose.AsyncImage

@Composable
internal fun PageTitle(text: String) {
    Text(text, style = MsType.pageTitle, color = Paper.ink, modifier = Modifier.padding(16.dp, 16.dp, 16.dp, 8.dp))
}

@Composable
internal fun SectionHead(title: String, note: String? = null) {
    Row(Modifier.fillMaxWidth().padding(16.dp, 12.dp, 16.dp, 4.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(title, style = MsType.section, color = Paper.ink)
        if (note != null) Text(note, style = MsType.meta, color = Paper.dim)
    }
}

@Composable
internal fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label,
        style = MsType.body,
        color = if (selected) Paper.bg else Paper.ink,
        modifier = Modifier
            .padding(end = 8.dp, bottom = 8.dp)
            .clip(RoundedCornerShape(Radius.pill))
            .background(if (selected) Paper.seal else Paper.bg2)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 6.dp),
    )
}

@Composable
internal fun SettingRow(title: String, note: String, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp, 10.dp)) {
        Text(title, style = MsType.body, color = Paper.ink)
        Text(note, style = MsType.meta, color = Paper.dim)
    }
}

/** Posters in a grid; [footer] shows after the last one, where more can be asked for. */
@Composable
internal fun PosterGrid(
    videos: List<Video>,
    onOpen: (Video) -> Unit,
    modifier: Modifier = Modifier,
    onEnd: (() -> Unit)? = null,
) {
    LazyVerticalGrid(
        columns = GridCells.Adaptive(104.dp),
        modifier = modifier,
        contentPadding = PaddingValues(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        items(videos, key = { it.key.raw }) { video -> PosterCard(video) { onOpen(video) } }
        if (onEnd != null) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                // Composed only once the grid is scrolled to its end.
                LaunchedEffect(videos.size) { onEnd() }
                Text("加载更多…", style = MsType.meta, color = Paper.dim, modifier = Modifier.padding(8.dp))
            }
        }
    }
}

/** A video's cover through the poster loader, a plain fill until it arrives or when it fails. */
@Composable
internal fun Poster(video: Video, modifier: Modifier) {
    AsyncImage(
        model = video.cover?.let { PosterRequest(it, video.key.sourceId) },
        contentDescription = video.title,
        placeholder = ColorPainter(Paper.bg2),
        error = ColorPainter(Paper.bg2),
        contentScale = ContentScale.Crop,
        modifier = modifier.clip(RoundedCornerShape(Radius.poster)),
    )
}

@Composable
private fun PosterCard(video: Video, onClick: () -> Unit) {
    Column(Modifier.clickable(onClick = onClick)) {
        Poster(video, Modifier.fillMaxWidth().aspectRatio(0.7f))
        Text(video.title, style = MsType.poster, color = Paper.ink, maxLines = 1, modifier = Modifier.padding(top = 4.dp))
        video.remarks?.let { Text(it, style = MsType.meta, color = Paper.dim, maxLines = 1) }
    }
}
