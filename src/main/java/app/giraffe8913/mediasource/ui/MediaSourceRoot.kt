/*
 * Shows the screen for the current tab and, over it, an optional detail sheet, and turns playback
 * commands from the view model into player launches. TabContent always composes the tab's screen
 * body and stacks the detail on top when the UI state has one. It keeps the last detail in
 * remembered state so the sheet still has content while it slides away. PlaybackEffect runs for as
 * long as it stays in composition.
 */
package app.giraffe8913.mediasource.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import app.giraffe8913.mediasource.player.PlayerActivity
import app.giraffe8913.mediasource.ui.screen.DetailScreen
import app.giraffe8913.mediasource.ui.screen.HomeScreen
import app.giraffe8913.mediasource.ui.screen.LibraryScreen
import app.giraffe8913.mediasource.ui.screen.SearchScreen
import app.giraffe8913.mediasource.ui.screen.SourcesScreen
import app.giraffe8913.mediasource.ui.theme.Paper

/**
 * Content layer for the current tab. When a detail is open it lifts over the grid
 * as an opaque slide-up sheet. The grid stays composed underneath so closing
 * is just the sheet sliding away – no remount. When [animateDetail] is false the
 * sheet is shown statically.
 */
@Composable
fun TabContent(
    tab: Tab,
    vm: AppViewModel,
    state: UiState,
    onBackFromDetail: () -> Unit,
    detailInitialFocus: FocusRequester? = null,
    animateDetail: Boolean = true,
) {
    val detail = state.detail

    // In the static path the detail replaces the tab screen instead of covering it, so the grid
    // leaves composition while a detail is open.
    if (!animateDetail) {
        if (detail != null) {
            DetailScreen(vm, detail, onBackFromDetail, detailInitialFocus)
        } else {
            ScreenBody(tab, vm, state)
        }
        return
    }

    // Keeps the last detail so the sheet can still render it while sliding out.
    val retainedDetail = remember { mutableStateOf<DetailUi?>(null) }
    // This is refreshed on every composition that has a detail and is never cleared. Once the
    // detail becomes null, shownDetail falls back to the last one, so the exiting sheet still
    // draws its content.
    if (detail != null) retainedDetail.value = detail
    val shownDetail = detail ?: retainedDetail.value

    // Later children of a Box are drawn over earlier ones, so the sheet below covers ScreenBody.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        ScreenBody(tab, vm, state)

        AnimatedVisibility(
            visible = detail != null,
            enter = fadeIn(animationSpec = tween(220)),
            exit = fadeOut(animationSpec = tween(180)),
        ) {
            DetailScrimLayer.content(this)
        }

        // opaque sheet slides up
        AnimatedVisibility(
            visible = detail != null,
            enter = slideInVertically(animationSpec = tween(320, easing = FastOutSlowInEasing), initialOffsetY = { it }) +
                    fadeIn(animationSpec = tween(160)),
            exit = slideOutVertically(animationSpec = tween(260, easing = FastOutSlowInEasing), targetOffsetY = { it }) +
                    fadeOut(animationSpec = tween(140)),
        ) {
            // The opaque background hides the grid underneath. With initialOffsetY = { it }, a
            // sheet 1080 px tall starts 1080 px down and slides up to 0.
            Box(Modifier.fillMaxSize().background(Paper.bg)) {
                // shownDetail is null only before any detail has been shown.
                shownDetail?.let { DetailScreen(vm, it, onBackFromDetail, detailInitialFocus) }
            }
        }
    }
}

@Composable
private fun ScreenBody(tab: Tab, vm: AppViewModel, state: UiState) {
    when (tab) {
        Tab.HOME -> HomeScreen(vm, state)
        Tab.SEARCH -> SearchScreen(vm, state)
        Tab.LIBRARY -> LibraryScreen(vm, state)
        Tab.SOURCES -> SourcesScreen(vm, state)
    }
}

/** Collect playback commands and launch [PlayerActivity]. */
@Composable
fun PlaybackEffect(vm: AppViewModel) {
    val context = LocalContext.current
    // Keyed on vm, so collection restarts if the view model changes and stops when this leaves
    // composition.
    LaunchedEffect(vm) {
        // Each collected command starts one PlayerActivity with the command's fields passed
        // through unchanged.
        vm.playback.collect { cmd ->
            context.startActivity(
                PlayerActivity.intent(
                    context, cmd.target, cmd.videoKey, cmd.adapterId, cmd.lineIndex, cmd.episodeIndex, cmd.title,
                )
            )
        }
    }
}

// Translucent dark scrim color.
internal val DetailScrim = Color(0x8C14110E)
