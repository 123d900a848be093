/*
 * Holds the overlay's fixed colours, with alpha in the top byte: opaque text and accent,
 * translucent variants, a glass fill and two dark scrims.
 */
package app.giraffe8913.mediasource.player

import androidx.compose.ui.graphics.Color

/** Overlay palette. */
internal object PlayerInk {
    val text = Color(0xFFF3EEE4)
    val dim = Color(0xB3F3EEE4)
    val accent = Color(0xFFE0563F)
    val track = Color(0x4DF3EEE4)
    val glass = Color(0xE6141517)
    val scrimTop = Color(0xC7000000)
    val scrimBottom = Color(0xD9000000)
}
