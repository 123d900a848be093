/*
 * Maps each (adapterId, url) pair to a hashed file in dir, with an optional .mime sidecar holding
 * the content type. read rejects empty or expired files, touches a hit and pairs it with the
 * sidecar text. write lands the bytes through a temporary file and then trims the directory, and
 * get hands out the single process instance.
 */
package app.giraffe8913.mediasource.image

import java.io.File
import java.security.MessageDigest

/**
 * On-disk cache of fetched poster bytes. Keyed by a SHA-256 digest of
 * `(adapterId, url)` so poster URLs never land in the filesystem in
 * plaintext. Bounded and aged: a 200 MB byte ceiling with trimming down
 * to 70%, a 14-day age ceiling, LRU (file last-modified as the access
 * clock — a hit touches the file) eviction. Every IO call is best-effort:
 * a failure degrades to a cache miss.
 */
class PosterCache(
    private val dir: File,
    private val maxBytes: Long = MAX_BYTES,
    private val ttlMs: Long = TTL_MS,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {

    class Entry(val bytes: ByteArray, val mimeType: String?)

    fun read(adapterId: String, url: String): Entry? {
        val file = fileOf(adapterId, url) ?: return null
        if (!file.isFile || file.length() == 0L) return null
        /**
         * Because every hit resets lastModified, the age limit counts from the last read or write,
         * not the first write; 14 days is 1,209,600,000 ms.
         */
        if (clock() - file.lastModified() > ttlMs) {
            // Expired: evict rather than serve stale bytes.
            file.delete()
            mimeFile(file).delete()
            return null
        }
        val bytes = runCatching { file.readBytes() }.getOrNull() ?: return null
        if (bytes.isEmpty()) return null
        runCatching { file.setLastModified(clock()) } // LRU touch
        val mime = runCatching { mimeFile(file).takeIf { it.isFile }?.readText()?.trim() }
            .getOrNull()?.ifBlank { null }
        return Entry(bytes, mime)
    }

    fun write(adapterId: String, url: String, bytes: ByteArray, mimeType: String?) {
        if (bytes.isEmpty()) return
        val file = fileOf(adapterId, url) ?: return
        runCatching {
            dir.mkdirs()
            // Writing to a .tmp sibling and then renaming keeps readers from seeing a partly
            // written .img file.
            val tmp = File(dir, file.name + ".tmp")
            tmp.writeBytes(bytes)
            if (!tmp.renameTo(file)) { // rename failed: remove the old file and retry
                file.delete()
                tmp.renameTo(file)
            }
            if (!mimeType.isNullOrBlank()) mimeFile(file).writeText(mimeType)
            trim()
        }
    }

    fun clear() {
        runCatching { dir.listFiles()?.forEach { it.delete() } }
    }

    private fun trim() {
        // This sums every regular file in dir, so .mime sidecars and leftover .tmp files count
        // toward the ceiling and can be evicted too.
        val files = dir.listFiles()?.filter { it.isFile }.orEmpty()
        var total = files.sumOf { it.length() }
        if (total <= maxBytes) return
        // With the 200 MB default, pruning starts above 209,715,200 bytes and stops at
        // 146,800,640, removing files with the oldest lastModified first.
        val target = maxBytes * 7 / 10 // hysteresis: prune below the ceiling
        for (f in files.sortedBy { it.lastModified() }) {
            if (total <= target) break
            val len = f.length()
            // A file that fails to delete keeps its bytes in the total, so the loop moves on to
            // the next oldest file.
            if (f.delete()) total -= len
        }
    }

    private fun fileOf(adapterId: String, url: String): File? {
        val key = "$adapterId|$url".toByteArray(Charsets.UTF_8)
        // The 32-byte digest becomes 64 lowercase hex characters, followed by .img.
        val name = MessageDigest.getInstance("SHA-256").digest(key)
            .joinToString("") { "%02x".format(it) }
        return File(dir, "$name.img")
    }

    private fun mimeFile(image: File): File = File(image.parentFile, image.name + ".mime")

    companion object {
        private const val MAX_BYTES: Long = 200L * 1024 * 1024
        private const val TTL_MS: Long = 14L * 24 * 60 * 60 * 1000

        @Volatile private var instance: PosterCache? = null

        // This uses double-checked locking on a volatile field; the dir from the first call wins,
        // and later dir arguments are ignored.
        fun get(dir: File): PosterCache = instance ?: synchronized(this) {
            instance ?: PosterCache(dir).also { instance = it }
        }
    }
}
