/*
 * Holds the warm paper palette as fixed colors that Theme.kt maps onto Material color scheme
 * roles.
 */
package app.giraffe8913.mediasource.ui.theme

import androidx.compose.ui.graphics.Color

/** 暖米纸底色板。 */
object Paper {
    val bg = Color(0xFFF3EEE4)
    val bg2 = Color(0xFFEAE3D5)
    val ink = Color(0xFF1B1A16)
    val dim = Color(0xFF6E675A)
    val faint = Color(0xFF8B8474)
    val seal = Color(0xFFB5382C)
    val line = Color(0x221B1A16)
    val sealSoft = Color(0x1FB5382C)
}
