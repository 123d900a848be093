/*
 * Chooses a sensor-locked orientation for the player from the video's width-to-height ratio, or no
 * orientation when the size is unknown or the shape is in between.
 */
package app.giraffe8913.mediasource.player

import android.content.pm.ActivityInfo

/**
 * 播放页方向锁定策略。
 *
 * 用视频像素尺寸的宽高比决定 `requestedOrientation`：
 * 竖屏画面锁竖（7）、横屏画面锁横（6）；中间地带与拿不到尺寸 → `null`。
 */
object OrientationPolicy {
    /** ≥ 此比值（宽/高）判定为横屏内容。 */
    const val LANDSCAPE_RATIO = 1.55f

    /** ≤ 此比值判定为竖屏内容。 */
    const val PORTRAIT_RATIO = 0.85f

    /**
     * 按视频实际尺寸给定期望方向；返回 `null` = 不声明方向。
     *
     * 尺寸无效 → `null`。
     */
    fun forVideoSize(
        width: Int,
        height: Int,
    ): Int? {
        if (width <= 0 || height <= 0) return null
        // For example, 1920x1080 gives 1.78, which locks landscape. 1080x1920 gives 0.56, which
        // locks portrait. 1440x1080 gives 1.33, which returns null.
        val ratio = width.toFloat() / height.toFloat()
        return when {
            ratio >= LANDSCAPE_RATIO -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            ratio <= PORTRAIT_RATIO -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            else -> null
        }
    }
}
