/*
 * Builds a checked play request by picking one line and one episode from a video detail and
 * copying that episode's fields and header maps. The private constructor means the companion
 * factory is the only way to make one, so every instance has passed its checks.
 */
package app.giraffe8913.mediasource.model

class PlayRequest private constructor(
    val videoKey: VideoKey,
    val lineIndex: Int,
    val lineName: String,
    val episodeIndex: Int,
    val episodeName: String?,
    val episodeRef: String,
    val episodeHeaders: Map<String, String>,
    val episodeResolveHeaders: Map<String, String>,
) {
    companion object {
        fun from(detail: VideoDetail, lineIndex: Int, episodeIndex: Int): Outcome<PlayRequest> {
            // The line is looked up by list position, so lineIndex 2 selects the third line; a
            // negative or too-large value returns an error.
            val line = detail.lines.getOrNull(lineIndex)
                ?: return Outcome.Err(ErrorCode.INVALID_REQUEST, "lineIndex out of range: $lineIndex")
            // The episode is matched by its own index field, not its position, so episodes
            // numbered 1 to 3 reject episodeIndex 0.
            val episode = line.episodes.firstOrNull { it.index == episodeIndex }
                ?: return Outcome.Err(ErrorCode.INVALID_REQUEST, "episodeIndex not found: $episodeIndex")
            // A ref made only of whitespace is also rejected.
            if (episode.ref.isBlank()) {
                return Outcome.Err(ErrorCode.INVALID_REQUEST, "episode ref is blank")
            }
            return Outcome.Ok(
                PlayRequest(
                    videoKey = detail.videoKey,
                    lineIndex = lineIndex,
                    lineName = line.lineName,
                    episodeIndex = episode.index,
                    episodeName = episode.name,
                    episodeRef = episode.ref,
                    episodeHeaders = episode.headers.toMap(),
                    episodeResolveHeaders = episode.resolveHeaders.toMap(),
                ),
            )
        }
    }

    /**
     * Prints only the key, the two indices and the ref; the names and both header maps are left
     * out.
     */
    override fun toString(): String {
        return "PlayRequest(videoKey=$videoKey, lineIndex=$lineIndex, episodeIndex=$episodeIndex, ref=$episodeRef)"
    }
}
