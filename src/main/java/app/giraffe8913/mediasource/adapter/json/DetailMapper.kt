/*
 * Builds one VideoDetail from a detail response. map locates the video node, maps its fields
 * through VideoMapper, then picks cmsLines or arrayLines by format, passing the playback mode down
 * so each episode is kept or dropped. CMS lines are parsed from strings on the video node, while
 * ARRAY lines are navigated from the whole envelope.
 */
package app.giraffe8913.mediasource.adapter.json

import app.giraffe8913.mediasource.model.Episode
import app.giraffe8913.mediasource.model.ErrorCode
import app.giraffe8913.mediasource.model.Outcome
import app.giraffe8913.mediasource.model.PlayLine
import app.giraffe8913.mediasource.model.Protocol
import app.giraffe8913.mediasource.model.Video
import app.giraffe8913.mediasource.model.VideoDetail
import app.giraffe8913.mediasource.model.VideoKey
import app.giraffe8913.mediasource.model.valueOrNull
import org.json.JSONArray

/**
 * Maps a detail response into a [VideoDetail]. Two formats:
 *
 *  - CMS:   the video node carries delimited strings — `lineUrls` split by
 *           `lineSplit` into lines, `episodeSplit` episodes per line, and each
 *           episode either `url` or `name` + `nameUrlSplit` + `url`.
 *  - ARRAY: `linesPath` navigates line objects; `lineEpisodes` navigates each
 *           line's episode objects; `episodeRef` is each episode's reference.
 *
 * Which episodes are kept depends on the playback mode:
 *
 *  - INLINE:  the reference is the stream URL, and an episode that is not an
 *             http(s) URL is dropped.
 *  - RESOLVE: the reference is a page id, and only an empty one is dropped.
 *
 * Episode positions start at 1 within each line.
 */
object DetailMapper {

    /**
     * Fails only for a missing detail mapping, a missing video node or an unmapped video; a detail
     * with no lines is still Ok.
     */
    fun map(spec: AdapterSpec, videoKey: VideoKey, envelope: Any?): Outcome<VideoDetail> {
        val detailMapping = spec.mapping.detail
            ?: return Outcome.Err(ErrorCode.PARSE_ERROR, "mapping.detail is absent")

        val videoNode = JsonPath.eval(envelope, detailMapping.videoPath)
            ?: return Outcome.Err(ErrorCode.PARSE_ERROR,
                "videoPath not found: '${detailMapping.videoPath}'")

        // A null result from mapVideo is reported as MISSING_FIELD.
        val video = mapVideo(spec, videoKey, videoNode)
            ?: return Outcome.Err(ErrorCode.MISSING_FIELD, "video title is missing")

        val lines = when (detailMapping.format) {
            DetailFormat.CMS -> cmsLines(detailMapping, videoNode, spec.playback.mode)
            // ARRAY evaluates linesPath from the envelope root, not from the video node.
            DetailFormat.ARRAY -> arrayLines(detailMapping, envelope, spec.playback.mode)
        }
        return Outcome.Ok(VideoDetail(videoKey, video, lines))
    }

    /** Maps the video fields from the video node. */
    private fun mapVideo(spec: AdapterSpec, videoKey: VideoKey, node: Any?): Video? =
        VideoMapper.applyFields(spec, videoKey, node).valueOrNull()

    // region CMS

    private fun cmsLines(
        detail: DetailMapping,
        videoNode: Any?,
        mode: PlaybackMode,
    ): List<PlayLine> {
        // Without a lineUrls string there are no lines at all, while line names are optional and
        // are split with the same separator.
        val urls = stringOf(videoNode, detail.lineUrls) ?: return emptyList()
        val names = stringOf(videoNode, detail.lineNames)?.split(detail.lineSplit).orEmpty()
        val lineChunks = urls.split(detail.lineSplit)

        // Example with lineSplit "#": lineUrls "a#b" and lineNames "HD" give two lines, the first
        // named HD and the second given a default name numbered 2. The PlayLine index stays
        // zero-based.
        return lineChunks.mapIndexed { index, chunk ->
            val name = names.getOrNull(index)?.trim().orEmpty().ifEmpty { "线路${index + 1}" }
            PlayLine(index, name, parseCmsEpisodes(chunk, detail, mode))
        }
    }

    private fun parseCmsEpisodes(
        chunk: String,
        detail: DetailMapping,
        mode: PlaybackMode,
    ): List<Episode> {
        val out = ArrayList<Episode>()
        for (raw in chunk.split(detail.episodeSplit)) {
            val item = raw.trim()
            if (item.isEmpty()) continue
            val named = item.contains(detail.nameUrlSplit)
            // A blank name part becomes null. substringBefore and substringAfter cut at the first
            // separator only, so any later separator stays in the reference.
            val name = if (named) item.substringBefore(detail.nameUrlSplit).trim().ifEmpty { null } else null
            val ref = if (named) item.substringAfter(detail.nameUrlSplit).trim() else item
            when (mode) {
                // INLINE: the reference IS the stream URL.
                PlaybackMode.INLINE -> if (isHttpUrl(ref)) {
                    // Position is out.size + 1, so it counts only kept episodes, and dropped items
                    // leave no gaps.
                    out.add(episode(out.size + 1, name, reference = ref, protocol = guessProtocol(ref)))
                }
                // RESOLVE: the reference is a page id; only an empty one is dropped.
                PlaybackMode.RESOLVE -> if (ref.isNotEmpty()) {
                    out.add(episode(out.size + 1, name, reference = ref, protocol = guessProtocol(ref)))
                }
            }
        }
        return out
    }

    // endregion

    // region ARRAY

    private fun arrayLines(
        detail: DetailMapping,
        envelope: Any?,
        mode: PlaybackMode,
    ): List<PlayLine> {
        // If either linesPath or lineEpisodes is missing, there are no lines.
        val linePath = detail.linesPath ?: return emptyList()
        val lineItems = asItems(JsonPath.eval(envelope, linePath))
        val episodePath = detail.lineEpisodes ?: return emptyList()

        return lineItems.mapIndexed { index, lineNode ->
            val name = stringOf(lineNode, detail.lineName).orEmpty().ifEmpty { "线路${index + 1}" }
            // lineEpisodes is evaluated relative to each line node, not the envelope.
            val episodeNodes = asItems(JsonPath.eval(lineNode, episodePath))
            val episodes = ArrayList<Episode>()
            for (epNode in episodeNodes) {
                // An episode whose reference can't be read is skipped, and its name is read only
                // when the episode is kept.
                val ref = stringOf(epNode, detail.episodeRef) ?: continue
                when (mode) {
                    // INLINE: a malformed URL is dropped.
                    PlaybackMode.INLINE -> if (isHttpUrl(ref)) {
                        // Positions restart at 1 for each line because episodes is a fresh list
                        // per line.
                        episodes.add(
                            episode(
                                position = episodes.size + 1,
                                name = stringOf(epNode, detail.episodeName),
                                reference = ref,
                                protocol = guessProtocol(ref),
                            ),
                        )
                    }
                    // RESOLVE: the reference is a page id; only an empty one is dropped.
                    PlaybackMode.RESOLVE -> if (ref.isNotEmpty()) {
                        episodes.add(
                            episode(
                                position = episodes.size + 1,
                                name = stringOf(epNode, detail.episodeName),
                                reference = ref,
                                protocol = guessProtocol(ref),
                            ),
                        )
                    }
                }
            }
            PlayLine(index, name, episodes)
        }
    }

    // endregion

    // region helpers

    private fun episode(
        position: Int,
        name: String?,
        reference: String,
        protocol: Protocol,
    ): Episode = Episode(
        index = position,
        name = name,
        ref = reference,
        protocol = protocol,
    )

    /**
     * A null selector yields null without reading the node.
     */
    fun stringOf(node: Any?, selector: FieldSelector?): String? =
        selector?.let { ValueCoercion.asString(ValueCoercion.pick(node, it)) }

    /**
     * Only the scheme prefix is checked, ignoring case; the rest of the value is not validated.
     */
    fun isHttpUrl(value: String): Boolean =
        value.startsWith("http://", ignoreCase = true) || value.startsWith("https://", ignoreCase = true)

    /** Protocol hint from a reference extension. */
    fun guessProtocol(ref: String): Protocol = when {
        ref.contains(".m3u8", ignoreCase = true) -> Protocol.HLS
        ref.contains(".mp4", ignoreCase = true) -> Protocol.MP4
        ref.contains(".mpd", ignoreCase = true) -> Protocol.DASH
        else -> Protocol.UNKNOWN
    }

    /** Elements of a JSON array or list; any other node yields none. */
    private fun asItems(node: Any?): List<Any?> = when {
        node == null -> emptyList()
        node is JSONArray -> (0 until node.length()).map { node.opt(it) }
        // A List is returned as it is, not copied.
        node is List<*> -> node
        else -> emptyList()
    }

    // endregion
}
