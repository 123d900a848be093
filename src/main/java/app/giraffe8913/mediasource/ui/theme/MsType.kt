/*
 * Holds the text styles of the UI by role: page title, section head, body, poster caption and
 * meta line. Theme.kt maps them onto Material typography.
 */
package app.giraffe8913.mediasource.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** 文本样式。 */
object MsType {
    val pageTitle = TextStyle(fontSize = 26.sp, fontWeight = FontWeight.SemiBold, lineHeight = 32.sp)
    val section = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp)
    val body = TextStyle(fontSize = 15.sp, lineHeight = 23.sp)
    val poster = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp)
    val meta = TextStyle(fontSize = 11.sp, lineHeight = 15.sp)
}
