package app.giraffe8913.mediasource.model

/** 影片条目。 */
data class Video(
    val key: VideoKey,
    val title: String,
    val cover: String? = null,
    val remarks: String? = null,
    val year: Int? = null,
    val area: String? = null,
    val genres: List<String> = emptyList(),
    val description: String? = null,
)
