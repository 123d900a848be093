/*
 * The phone overlay over the video surface. It draws what PlayerUiState holds and acts only
 * through PlayerController, joining the gesture and seek-bar pieces: taps show or hide the
 * controls and a double tap plays or pauses, a long press plays at 2x while held, a horizontal drag
 * previews a seek, and a vertical drag sets brightness on the left half or volume on the right.
 * While playing and untouched, the controls hide after a few seconds.
 */
package app.giraffe8913.mediasource.player

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import app.giraffe8913.mediasource.ui.theme.MsType
import app.giraffe8913.mediasource.ui.theme.Radius
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/** How long the controls stay up while playing and untouched. */
private const val HIDE_AFTER_MS = 4_000L

/** How long a flash text stays. */
private const val FLASH_MS = 1_200L

@Composable
fun PlayerScreen(ui: PlayerUiState, controller: PlayerController) {
    // Shared by GestureLongPressStart and awaitPressRelease, so both sides of a long press see the
    // same held flag. While it is true, the flash effect below does not clear the flash.
    val longPressed = remember { mutableStateOf(false) }
    // Handed to GestureDragMove as the state object itself. The drag detector is keyed on Unit and
    // never restarts, so it must read the current size through this holder rather than capture one
    // value.
    val viewSize = remember { mutableStateOf(IntSize.Zero) }
    // The drag mode, accumulated offset, down x and seek base live in plain remembered Ref boxes.
    // The drag callbacks are built once and need shared mutable values across one gesture. Writing
    // them never triggers recomposition.
    val mode = remember { Ref.IntRef() }
    val accumulated = remember { Ref.ObjectRef<Offset>().apply { element = Offset.Zero } }
    val downX = remember { Ref.FloatRef() }
    val seekBase = remember { Ref.LongRef() }
    // 48 dp turned into pixels with the current density; at density 3.0 that is 144 px. The value
    // is handed to GestureTapHandler.
    val doubleTapSlop = with(LocalDensity.current) { 48.dp.toPx() }

    // Keyed on all three flags, so a change to any one cancels the pending delay and starts over.
    // The controls hide only after 4 s in which they stay visible, playing and untouched.
    LaunchedEffect(ui.controlsVisible, ui.isPlaying, ui.interacting) {
        if (ui.controlsVisible && ui.isPlaying && !ui.interacting) {
            delay(HIDE_AFTER_MS)
            controller.hideControls()
        }
    }
    // Keyed on the flash text only, so a new flash restarts the 1.2 s timer. The flash is cleared
    // by writing to ui directly.
    LaunchedEffect(ui.flash) {
        if (ui.flash != null && !longPressed.value) {
            delay(FLASH_MS)
            ui.flash = null
        }
    }

    // Taps and drags use two separate pointerInput modifiers, so both detectors watch the same box
    // at once. Both are keyed on Unit and keep their handler objects for the life of the
    // composable.
    Box(
        Modifier
            .fillMaxSize()
            .onSizeChanged { viewSize.value = it }
            .pointerInput(Unit) {
                // onPress passes the same longPressed holder that GestureLongPressStart gets, so
                // the release side can see a long press that began.
                detectTapGestures(
                    onTap = GestureTapHandler(ui, doubleTapSlop, controller),
                    onLongPress = GestureLongPressStart(ui, controller, longPressed),
                    onPress = { awaitPressRelease(controller, longPressed, it) },
                )
            }
            .pointerInput(Unit) {
                // Start and move share the mode, accumulated, downX and seekBase refs, and end and
                // cancel get the mode. `this` is the PointerInputScope, so the move handler can
                // read the box size.
                detectDragGestures(
                    onDragStart = GestureDragStart(ui, mode, accumulated, downX, seekBase),
                    onDragEnd = GestureDragEnd(ui, mode, controller),
                    onDragCancel = GestureDragCancel(ui, mode),
                    onDrag = GestureDragMove(ui, mode, accumulated, this, downX, seekBase, controller, viewSize),
                )
            },
    ) {
        // Copied to a local so the non-null smart cast holds for ErrorPanel. The spinner check
        // below then uses the same value.
        val error = ui.error
        // Order matters. An error replaces everything else, and when locked, visible controls show
        // only the unlock button.
        when {
            error != null -> ErrorPanel(error, controller, Modifier.align(Alignment.Center))
            ui.controlsVisible && ui.locked -> OverlayButton("解锁", Modifier.align(Alignment.CenterStart).padding(16.dp)) {
                ui.locked = false
            }
            ui.controlsVisible -> Controls(ui, controller)
        }
        // The spinner never shows over an error. "正在加载…" takes precedence when starting and
        // buffering are both true.
        if (error == null && (ui.starting || ui.buffering)) {
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = PlayerInk.accent, modifier = Modifier.size(40.dp))
                Text(if (ui.starting) "正在加载…" else "缓冲中…", style = MsType.meta, color = PlayerInk.dim)
            }
        }
        ui.gauge?.let { gauge ->
            Column(
                Modifier.align(Alignment.Center).glass().padding(16.dp).width(160.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The gauge value is a 0–1 fraction shown as a rounded percent: 0.375 gives "38%".
                Text("${gauge.label} ${(gauge.value * 100).roundToInt()}%", style = MsType.body, color = PlayerInk.text)
                Spacer(Modifier.height(8.dp))
                // A secondary of 0 draws no buffered fill, only the gauge level.
                Bar(fraction = gauge.value, secondary = 0f)
            }
        }
        // Drawn last in the Box, so the flash sits above the controls and the gauge.
        ui.flash?.let { flash ->
            Text(
                flash,
                style = MsType.section,
                color = PlayerInk.text,
                modifier = Modifier.align(Alignment.TopCenter).padding(top = 72.dp).glass().padding(12.dp, 6.dp),
            )
        }
    }
}

@Composable
private fun Controls(ui: PlayerUiState, controller: PlayerController) {
    // A top bar, a weighted middle that takes the remaining height, and a bottom seek area.
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().background(PlayerInk.scrimTop).padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OverlayButton("返回") { controller.back() }
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(ui.title, style = MsType.section, color = PlayerInk.text, maxLines = 1)
                Text(ui.subtitle, style = MsType.meta, color = PlayerInk.dim, maxLines = 1)
            }
            OverlayButton("选集") { controller.openEpisodes() }
            // The label comes from trimSpeed: 1.5 shows "1.5x", 2.0 shows "2x".
            OverlayButton("${trimSpeed(ui.speed)}x") { controller.cycleSpeed() }
            OverlayButton(if (ui.zoom) "适应" else "铺满") { controller.toggleZoom() }
            // Locking also hides the controls. When they next show, PlayerScreen's when takes the
            // locked branch and offers only 解锁.
            OverlayButton("锁定") {
                ui.locked = true
                ui.controlsVisible = false
            }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Hidden while starting or buffering, since PlayerScreen draws the spinner at the same
            // centre.
            if (!ui.starting && !ui.buffering) {
                OverlayButton(if (ui.isPlaying) "暂停" else "播放", Modifier.align(Alignment.Center), OverlayTogglePlay(controller))
            }
        }
        Column(Modifier.fillMaxWidth().background(PlayerInk.scrimBottom).padding(12.dp)) {
            // During a bar drag the preview replaces the position, so the clock and the fill
            // follow the finger until SeekBarCommit acts.
            val shown = ui.seekPreviewMs ?: ui.positionMs
            val duration = ui.durationMs
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(clock(shown), style = MsType.meta, color = PlayerInk.text)
                Text(clock(duration), style = MsType.meta, color = PlayerInk.dim)
            }
            Spacer(Modifier.height(6.dp))
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(24.dp)
                    .pointerInput(duration) {
                        // Start sets interacting and a preview from the touched x, and move
                        // follows the absolute x clamped to the bar. End hands off to
                        // SeekBarCommit with the controller.
                        detectDragGestures(
                            onDragStart = SeekBarDragStart(ui, this, duration),
                            onDragEnd = SeekBarCommit(ui, controller),
                            onDragCancel = SeekBarCancel(ui),
                            onDrag = SeekBarDragMove(ui, this, duration),
                        )
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The buffered amount is the grey secondary fill and the shown time the accent
                // fill, both as fractions of the duration.
                Bar(fraction = fractionOf(shown, duration), secondary = fractionOf(ui.bufferedMs, duration))
            }
        }
    }
}

@Composable
private fun ErrorPanel(error: PlaybackFailure, controller: PlayerController, modifier: Modifier) {
    Column(modifier.glass().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(error.title, style = MsType.section, color = PlayerInk.text)
        Spacer(Modifier.height(8.dp))
        Text(error.detail, style = MsType.body, color = PlayerInk.dim)
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Retry is offered only for a retryable failure; back is always there.
            if (error.retryable) OverlayButton("重试") { controller.retry() }
            OverlayButton("返回") { controller.back() }
        }
    }
}

@Composable
private fun OverlayButton(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // pointerInput is keyed on onClick, so a new lambda restarts the detector instead of calling a
    // stale one. The outer padding is a margin outside the clipped glass, while the inner padding
    // is inside it.
    Text(
        label,
        style = MsType.body,
        color = PlayerInk.text,
        modifier = modifier
            .padding(4.dp)
            .clip(RoundedCornerShape(Radius.control))
            .background(PlayerInk.glass)
            .pointerInput(onClick) { detectTapGestures(onTap = { onClick() }) }
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

/** A track with a secondary (buffered) fill under the primary one. */
@Composable
private fun Bar(fraction: Float, secondary: Float) {
    // Three stacked boxes: the track, then the buffered fill, then the primary fill drawn on top.
    // coerceIn keeps a value past the duration from drawing wider than the track.
    Box(Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(Radius.card)).background(PlayerInk.track)) {
        Box(Modifier.fillMaxWidth(secondary.coerceIn(0f, 1f)).height(4.dp).background(PlayerInk.dim))
        Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).height(4.dp).background(PlayerInk.accent))
    }
}

private fun Modifier.glass(): Modifier = clip(RoundedCornerShape(Radius.card)).background(PlayerInk.glass)

/**
 * A zero or negative duration gives 0 instead of dividing by it. 30000 of 120000 gives 0.25.
 */
private fun fractionOf(valueMs: Long, durationMs: Long): Float =
    if (durationMs <= 0) 0f else valueMs.toFloat() / durationMs

/** m:ss, or h:mm:ss from an hour on. */
private fun clock(ms: Long): String {
    // Negative times clamp to 0. 65000 ms gives "1:05" and 3725000 ms gives "1:02:05".
    val s = ms.coerceAtLeast(0) / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/** A speed as short text: 1.25 gives "1.25", 2.0 gives "2". */
internal fun trimSpeed(speed: Float): String =
    if (speed % 1f == 0f) speed.toInt().toString() else speed.toString()
