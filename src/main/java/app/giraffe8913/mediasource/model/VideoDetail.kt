package app.giraffe8913.mediasource.model

/** 详情页。 */
data class VideoDetail(
    val videoKey: VideoKey,
    val video: Video,                           // 基本信息
    val lines: List<PlayLine> = emptyList(),
)
