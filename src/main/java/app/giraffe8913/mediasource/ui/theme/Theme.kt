/*
 * Builds a fixed light Material 3 color scheme from the Paper palette and a typography mapped onto
 * MsType roles, then applies both through MediaSourceTheme, so content composed inside reads them
 * through MaterialTheme.
 */
package app.giraffe8913.mediasource.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Several roles share one Paper color: background and surface are both bg, and bg also serves as
 * the on-color for primary, secondary and error.
 */
private val MsColors = lightColorScheme(
    primary = Paper.seal,
    onPrimary = Paper.bg,
    primaryContainer = Paper.sealSoft,
    onPrimaryContainer = Paper.seal,
    secondary = Paper.ink,
    onSecondary = Paper.bg,
    background = Paper.bg,
    onBackground = Paper.ink,
    surface = Paper.bg,
    onSurface = Paper.ink,
    surfaceVariant = Paper.bg2,
    onSurfaceVariant = Paper.dim,
    error = Color(0xFF9A2E24),
    onError = Paper.bg,
    outline = Paper.dim,
    outlineVariant = Paper.line,
)

/** M3 文本映射（角色名见 MsType）。 */
private val MsTypography =
    Typography(
        headlineMedium = MsType.pageTitle, // 页大标题
        titleLarge = MsType.pageTitle,
        titleMedium = MsType.section, // 次标题
        titleSmall = MsType.section.copy(fontSize = 15.sp, lineHeight = 21.sp),
        bodyLarge = MsType.body, // 正文
        bodyMedium = MsType.body,
        bodySmall = TextStyle(fontSize = 13.sp, lineHeight = 20.sp),
        labelLarge = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp),
        labelMedium = MsType.poster,
        labelSmall = MsType.meta, // 元信息
    )

@Composable
fun MediaSourceTheme(
    dark: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Passes content straight through, so anything composed inside sees MsColors and MsTypography
    // as MaterialTheme.colorScheme and MaterialTheme.typography.
    MaterialTheme(colorScheme = MsColors, typography = MsTypography, content = content)
}
