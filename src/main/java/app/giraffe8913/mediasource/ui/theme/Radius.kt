/*
 * Holds the corner radii shared across the UI, one per kind of surface, from poster to pill.
 */
package app.giraffe8913.mediasource.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 圆角尺寸。 */
object Radius {
    val poster: Dp = 2.dp   // 封面/缩略图硬切
    val card: Dp = 14.dp    // 卡片 / 面板 / 进度条轨道
    val control: Dp = 8.dp  // 控件 / 表面卡
    val pill: Dp = 100.dp   // 标签胶囊 / 排版提示条 / 工具条芯
}
