/*
 * Filters likely ad breaks out of an HLS media playlist through three calls made in order. analyze
 * splits the lines into blocks at discontinuity tags, the caller fingerprints blocks by index,
 * decide picks the odd-fingerprint blocks, and rebuild writes the text back without them. Block
 * indices are positions in the list analyze returns, so the same list must reach decide and
 * rebuild. Every doubtful case yields an empty drop set, and the lines are then only rejoined with
 * newlines.
 */
package app.giraffe8913.mediasource.player

import java.net.URI

/**
 * Conservative client-side ad-segment heuristic over media-playlist lines. Not guaranteed ad-free.
 *
 * Design:
 *  - **Pure function over (content, fingerprints)** — deterministic, JVM-unit-testable.
 *  - **Minority-ad model** — the `#EXT-X-DISCONTINUITY`-delimited blocks whose first-segment
 *    fingerprint matches the majority are content; the rare blocks whose fingerprint differs from
 *    the majority are treated as ads.
 *  - **Fail-open** — any ambiguity (too few blocks, no clear majority, too many/long minority
 *    blocks) means we block NOTHING and the playlist passes through verbatim.
 */
object AdBlockFilter {

    /** At least this many discontinuity-delimited blocks before we'll consider anything an ad. */
    const val MIN_BLOCKS = 8

    /** No more than this fraction of blocks may be minority before we consider it too ambiguous. */
    const val MAX_MINORITY_RATIO = 0.25

    /** A minority (ad) run may total at most this many seconds. */
    const val MAX_AD_SECONDS = 90.0

    /** Maximum number of fingerprint probes. */
    const val MAX_PROBES = 64

    /**
     * One discontinuity-delimited content block. [lineStart, lineEnd) are 0-based line indices into
     * the playlist; [firstUri] is the block's first media segment URL (resolved against the base URL
     * when possible); [segments] is its segment count; [duration] is the sum of its `#EXTINF`s.
     */
    data class Block(
        val lineStart: Int,
        val lineEnd: Int,
        val duration: Double,
        val firstUri: String?,
        val segments: Int,
    )

    /**
     * Walks [lines] in order and splits them into [Block]s at `#EXT-X-DISCONTINUITY`. Media segment
     * URIs are the non-blank lines that are not tags; `#EXTINF` duration is summed per block. Relative
     * segment URIs are resolved to absolute against [baseUrl] so fingerprinting is host-correct.
     */
    fun analyze(lines: List<String>, baseUrl: String): List<Block> {
        /**
         * An unparsable base URL leaves segment URIs as written instead of failing the analysis.
         */
        val baseUri = runCatching { URI(baseUrl) }.getOrNull()
        val blocks = mutableListOf<Block>()
        var blockStart = 0
        var blockDuration = 0.0
        var blockFirstUri: String? = null
        var blockSegments = 0
        var pendingExtinf = 0.0

        /**
         * A block with no segment line is not recorded, so indices count only blocks that hold
         * media.
         */
        fun closeBlock(endExclusive: Int) {
            if (blockSegments > 0) {
                blocks.add(Block(blockStart, endExclusive, blockDuration, blockFirstUri, blockSegments))
            }
            blockStart = endExclusive
            blockDuration = 0.0
            blockFirstUri = null
            blockSegments = 0
            pendingExtinf = 0.0
        }

        for (i in lines.indices) {
            val line = lines[i].trim()
            when {
                line.startsWith("#EXTINF:") -> {
                    // The duration is the number before the first comma, so #EXTINF:6.006,title
                    // gives 6.006. Unparsable values count as 0, and the value is held until the
                    // next segment line.
                    pendingExtinf = line.removePrefix("#EXTINF:").substringBefore(',').trim().toDoubleOrNull() ?: 0.0
                }
                line.startsWith("#EXT-X-DISCONTINUITY") -> {
                    closeBlock(i)
                    // The discontinuity line opens the new block, which is why rebuild drops it
                    // together with that block.
                    blockStart = i
                }
                line.isEmpty() || line.startsWith("#") -> { /* other tags / blank */ }
                else -> {
                    blockSegments++
                    blockDuration += pendingExtinf
                    pendingExtinf = 0.0
                    if (blockFirstUri == null) {
                        val absolute = baseUri?.let { b -> runCatching { b.resolve(line).toString() }.getOrNull() } ?: line
                        blockFirstUri = absolute
                    }
                }
            }
        }
        /**
         * The last block has no discontinuity after it, so it is closed here.
         */
        closeBlock(lines.size)
        return blocks
    }

    /**
     * Applies the minority-ad rule. [fingerprints] maps a block index to its first-segment URL
     * fingerprint (missing or blank = no fingerprint). Returns the **block indices to drop** (the
     * minority set), or the empty set if no block should be blocked (fail-open).
     */
    fun decide(blocks: List<Block>, fingerprints: Map<Int, String?>): Set<Int> {
        if (blocks.size < MIN_BLOCKS) return emptySet()
        val counts = HashMap<String, Int>()
        for (b in blocks.indices) {
            val fp = fingerprints[b]
            // Blocks without a fingerprint are left out of the counts and are never dropped.
            if (!fp.isNullOrBlank()) counts[fp] = (counts[fp] ?: 0) + 1
        }
        if (counts.size < 2) return emptySet()
        val majority = counts.maxByOrNull { it.value }?.value ?: return emptySet()
        // Need a clear majority fingerprint (at least 60%) to treat the odd-ones-out as ads.
        if (majority < counts.values.sum() * 0.6) return emptySet()
        val minorityBlocks = blocks.indices.filter { fingerprints[it] != null && fingerprints[it]!!.isNotBlank() && fingerprints[it] != counts.maxByOrNull { e -> e.value }!!.key }
        if (minorityBlocks.isEmpty()) return emptySet()
        // This ratio counts all blocks, fingerprinted or not: ten blocks allow at most 2.5, so two
        // minority blocks pass and three do not.
        if (minorityBlocks.size > blocks.size * MAX_MINORITY_RATIO) return emptySet()
        // The limit applies to the sum over all minority blocks, so two 30-second blocks total 60
        // and pass.
        val adDuration = minorityBlocks.sumOf { blocks[it].duration }
        if (adDuration > MAX_AD_SECONDS) return emptySet()
        return minorityBlocks.toSet()
    }

    /** Playlist-wide tags: the first block holds the header and the last the end tag. */
    private val PLAYLIST_TAGS = listOf(
        "#EXTM3U", "#EXT-X-VERSION", "#EXT-X-TARGETDURATION", "#EXT-X-MEDIA-SEQUENCE",
        "#EXT-X-DISCONTINUITY-SEQUENCE", "#EXT-X-PLAYLIST-TYPE", "#EXT-X-INDEPENDENT-SEGMENTS",
        "#EXT-X-START", "#EXT-X-ENDLIST",
    )

    /**
     * Reconstructs the playlist text, dropping every line inside a block listed in [drop] (the
     * `#EXT-X-DISCONTINUITY` boundary is dropped with its block) except the [PLAYLIST_TAGS]. All
     * other lines are preserved verbatim, in order.
     */
    fun rebuild(lines: List<String>, blocks: List<Block>, drop: Set<Int>): String {
        if (drop.isEmpty()) return lines.joinToString("\n")
        val toDrop = BooleanArray(lines.size)
        // Unknown block indices are skipped and line ranges are clamped to the list size.
        for (b in drop) blocks.getOrNull(b)?.let { blk -> for (i in blk.lineStart until minOf(blk.lineEnd, lines.size)) toDrop[i] = PLAYLIST_TAGS.none { lines[i].trim().startsWith(it) } }
        val out = StringBuilder()
        for (i in lines.indices) {
            if (!toDrop[i]) {
                // Kept lines are joined with single newlines, and no newline follows the last
                // line.
                if (out.isNotEmpty()) out.append('\n')
                out.append(lines[i])
            }
        }
        return out.toString()
    }
}
