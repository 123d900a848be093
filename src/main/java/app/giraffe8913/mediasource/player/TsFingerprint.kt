/*
 * Scans an Annex-B H.264 stream once, front to back, and reports the profile and level of the
 * first sequence parameter set whose values are accepted; the function keeps no state between
 * calls.
 */
package app.giraffe8913.mediasource.player

/**
 * Reads the H.264 profile/level from the first recognizable SPS in a raw Annex-B byte stream.
 * An SPS that doesn't parse, or carries values outside the known set, is treated as
 * unrecognizable rather than as an error.
 */
internal object TsFingerprint {

    /** The H.264 `profile_idc` values accepted as real video. */
    private val KNOWN_PROFILE_IDC = setOf(
        66,  // Baseline
        77,  // Main
        88,  // Extended
        100, // High
        110, // High 10
        122, // High 4:2:2
        244, // High 4:4:4 Predictive
        44,  // CAVLC 4:4:4 Intra
        83,
        86,
        118,
        128,
        138,
        139,
        134,
    )

    /**
     * Returns `profile_idc/level_idc` (the byte after the NAL header, then the byte after the
     * constraint flags) from the first SPS in [bytes] with a known profile and a level in
     * 1..62, or `null` if none was found within [limit] bytes.
     */
    fun h264ProfileLevel(bytes: ByteArray, limit: Int = bytes.size): String? {
        // Clamping lets callers pass any limit; when end is under five the loop never runs and
        // null is returned.
        val end = minOf(limit, bytes.size)
        var i = 0
        while (i + 4 < end) {
            // Find an Annex-B start code (00 00 01, or 00 00 00 01) — the SPS we want is the
            // first one followed by a byte whose low 5 bits are nal_unit_type == 7.
            val startsThreeByte = bytes[i] == 0.toByte() && bytes[i + 1] == 0.toByte() &&
                bytes[i + 2] == 1.toByte()
            // The four-byte form is preferred in the when below, so the NAL header lands at i + 4
            // rather than i + 3.
            val startsFourByte = bytes[i] == 0.toByte() && bytes[i + 1] == 0.toByte() &&
                bytes[i + 2] == 0.toByte() && i + 4 < end && bytes[i + 3] == 1.toByte()
            val nalHeaderOffset = when {
                startsFourByte -> i + 4
                startsThreeByte -> i + 3
                else -> -1
            }
            // Three bytes must follow the header so the level read stays in bounds.
            if (nalHeaderOffset > 0 && nalHeaderOffset + 3 < end) {
                val nalType = bytes[nalHeaderOffset].toInt() and 0x1F
                if (nalType == 7) { // SPS
                    val profile = bytes[nalHeaderOffset + 1].toInt() and 0xFF
                    // Example: 00 00 00 01 67 64 00 1F gives type 0x67 and 0x1F = 7, profile 0x64
                    // = 100 and level 0x1F = 31, returning "100/31".
                    val level = bytes[nalHeaderOffset + 3].toInt() and 0xFF // skip constraint flags byte
                    if (KNOWN_PROFILE_IDC.contains(profile) && level in 1..62) {
                        return "$profile/$level"
                    }
                    // Not a value we recognize. Move on — a later SPS in the stream may match.
                }
                // Resuming just past the header skips the consumed start code, whether or not the
                // SPS matched.
                i = nalHeaderOffset + 1
            } else {
                i++
            }
        }
        return null
    }
}
