/*
 * Provides a composable lambda that runs inside an AnimatedVisibilityScope and fills all available
 * space with the DetailScrim color.
 */
package app.giraffe8913.mediasource.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/** 详情页背后的全屏遮罩，拦截点击且不显示点击效果。 */
object DetailScrimLayer {

    /**
     * The remember call keeps one MutableInteractionSource across recompositions. The empty click
     * handler is what stops taps here, so they never reach the content underneath.
     */
    internal val content: @Composable AnimatedVisibilityScope.() -> Unit = {
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(DetailScrim)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) {},
        )
    }
}
