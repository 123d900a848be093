/*
 * Turns an update manifest's JSON into a checked release record. parse reads each field with
 * defaults, then checks the version, name, location and checksum, and returns null rather than a
 * partial record on any failure.
 */
package app.giraffe8913.mediasource.update

import org.json.JSONObject

/**
 * Release metadata reported by the update manifest.
 *
 * [location] is either a full `https://` URL or a server-relative path
 * (`/files/latest-tv.apk`).
 */
data class RemoteRelease(
    val versionCode: Long,
    val versionName: String,
    val location: String,
    val sha256: String,
    val sizeBytes: Long,
    val notes: String,
) {
    companion object {
        /** Upper bound on a manifest body we will even try to parse. */
        const val MAX_BYTES: Int = 64 * 1024

        /**
         * Parse the manifest body. Returns null on anything malformed,
         * missing, non-positive, or carrying a location that is neither an
         * https URL nor a server-relative path.
         */
        fun parse(raw: String): RemoteRelease? = try {
            // JSONObject throws on broken or non-object JSON, and the catch below turns that into
            // null.
            val o = JSONObject(raw)
            // A missing or non-numeric versionCode falls back to 0, which the check below rejects.
            val code = o.optLong("versionCode", 0L)
            val name = o.optString("versionName")
            // Accept `url`, falling back to `path` when it is blank.
            val location = o.optString("url").ifBlank { o.optString("path") }
            // Lowercased so that an uppercase hex digest still passes the a–f test.
            val sha = o.optString("sha256").lowercase()
            val size = o.optLong("sizeBytes", 0L)
            val notes = o.optString("notes")
            // A bad manifest must never become an install offer: require an
            // absolute https URL, or a server-relative path.
            val urlOk = location.startsWith("https://") || location.startsWith("/")
            // The digest must be exactly 64 hex characters, the length of a hex SHA-256. sizeBytes
            // and notes are not checked.
            if (code <= 0L || name.isBlank() || !urlOk ||
                sha.length != 64 || !sha.all { it in '0'..'9' || it in 'a'..'f' }
            ) {
                null
            } else {
                RemoteRelease(code, name, location, sha, size, notes)
            }
        } catch (_: Throwable) {
            // Malformed input degrades to "no offer" instead of crashing.
            null
        }
    }
}
