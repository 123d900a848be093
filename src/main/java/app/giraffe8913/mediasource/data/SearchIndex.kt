/*
 * Keeps an in-memory index of search results keyed by "sourceId:remoteId", matching CJK keywords
 * against titles and other keywords against precomputed pinyin and initials. addAll inserts or
 * replaces entries, query scans them in insertion order, and suggestions and toVideos are built on
 * query. One lock guards every map access, so concurrent callers see consistent contents. load
 * merges entries from the JSON file and save overwrites it, and both ignore I/O and parse
 * failures.
 */
package app.giraffe8913.mediasource.data

import app.giraffe8913.mediasource.model.Outcome
import app.giraffe8913.mediasource.model.Video
import app.giraffe8913.mediasource.model.VideoKey
import java.io.File
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import org.json.JSONArray
import org.json.JSONObject

/**
 * 本地搜索索引：收录站点搜索结果，两种匹配方式——
 *  - 关键词含 CJK 字符时：按标题子串匹配；
 *  - 否则：按拼音全拼（pinyin）或首字母（initials）子串匹配。
 * 索引可持久化为 JSON 文件。
 */
class SearchIndex(private val file: File) {

    /**
     * Insertion-ordered, so results follow the order entries were first added; re-adding an
     * existing key keeps its original position.
     */
    private val map = LinkedHashMap<String, IndexEntry>()
    private val lock = Any()

    /** 条目数。 */
    fun size(): Int = synchronized(lock) { map.size }

    /** 批量收录站点搜索结果（拼音在收录时预计算，查询快）。 */
    fun addAll(sourceId: String, videos: List<Video>) {
        if (videos.isEmpty()) return
        // 拼音转换放到锁外，避免阻塞对 map 的读写；再加锁批量写入
        val prepared = videos.map { v ->
            val key = "$sourceId:${v.key.remoteId}"
            // Key combines source and remote id, so re-adding a video from the same source
            // replaces its entry.
            key to IndexEntry(
                title = v.title,
                sourceId = sourceId,
                videoId = v.key.remoteId,
                cover = v.cover,
                pinyin = Pinyin.full(v.title),
                initials = Pinyin.initials(v.title),
            )
        }
        synchronized(lock) {
            prepared.forEach { (k, e) -> map[k] = e }
        }
    }

    /** 查询：含 CJK 时按标题子串匹配，否则按拼音全拼/首字母匹配。关键词为空返回空。 */
    fun query(text: String, limit: Int = 60): List<IndexEntry> {
        val kw = text.trim()
        if (kw.isEmpty()) return emptyList()
        val kwLower = kw.lowercase()
        // Only the CJK Unified Ideographs block counts: "hua" uses pinyin matching, while any
        // single ideograph switches to title matching.
        val isCjk = kw.any { it.code in 0x4E00..0x9FFF }
        val out = ArrayList<IndexEntry>(limit)
        synchronized(lock) {
            for (e in map.values) {
                val hit = if (isCjk) {
                    e.title.contains(kw)
                } else {
                    // Only the keyword is lowercased; the stored pinyin and initials are compared
                    // as they are.
                    e.pinyin.contains(kwLower) || e.initials.contains(kwLower)
                }
                if (hit) {
                    out.add(e)
                    // The check comes after add, so limit 0 still returns one matching entry.
                    if (out.size >= limit) break
                }
            }
        }
        return out
    }

    /** 搜索框联想（标题去重）。 */
    fun suggestions(text: String, limit: Int = 8): List<String> =
        query(text, limit * 5).mapTo(LinkedHashSet()) { it.title }.take(limit)

    /** 命中条目还原为 Video（无效 key 剔除）。 */
    fun toVideos(text: String, limit: Int = 60): List<Video> =
        query(text, limit).mapNotNull { e ->
            when (val k = VideoKey.of(e.sourceId, e.videoId)) {
                is Outcome.Ok ->
                    Video(k.value, e.title, e.cover)
                else -> null
            }
        }

    /** 从文件加载已持久化的索引。 */
    fun load() {
        if (!file.exists()) return
        runCatching {
            val arr = JSONArray(file.readText())
            synchronized(lock) {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val title = o.optString("title")
                    val sid = o.optString("sourceId")
                    val vid = o.optString("videoId")
                    // Entries with a blank title, source or video id are skipped, and loaded
                    // entries overwrite same-key entries already in memory.
                    if (title.isBlank() || sid.isBlank() || vid.isBlank()) continue
                    val key = "$sid:$vid"
                    map[key] = IndexEntry(
                        title = title,
                        sourceId = sid,
                        videoId = vid,
                        cover = o.optString("cover").ifBlank { null },
                        pinyin = o.optString("pinyin"),
                        initials = o.optString("initials"),
                    )
                }
            }
        }
    }

    /** 将索引持久化到文件（覆盖写，格式为 JSON 数组）。 */
    fun save() {
        val arr = JSONArray()
        synchronized(lock) {
            for (e in map.values) {
                val o = JSONObject()
                o.put("title", e.title)
                o.put("sourceId", e.sourceId)
                o.put("videoId", e.videoId)
                o.put("cover", e.cover ?: "")
                o.put("pinyin", e.pinyin)
                o.put("initials", e.initials)
                arr.put(o)
            }
        }
        // The snapshot is built under the lock but written outside it, so disk I/O doesn't block
        // other callers; write errors are ignored.
        runCatching {
            file.parentFile?.mkdirs()
            file.writeText(arr.toString())
        }
    }
}
