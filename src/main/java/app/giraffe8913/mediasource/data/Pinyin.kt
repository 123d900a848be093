/*
 * Loads a character-to-pinyin map once from a tab-separated asset, then turns text into lowercase
 * full spellings or initials for pinyin search. ensureLoaded must run first; until then full and
 * initials return an empty string, and afterwards they read the atomic reference without locking.
 */
package app.giraffe8913.mediasource.data

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.HashMap
import java.util.concurrent.atomic.AtomicReference

/**
 * 简易汉字→拼音查找表。
 *
 * 用于把中文文件名 / 作者 / 标题转换成拼音全拼和首字母，
 * 让用户先输一段拼音（如 "hengduan"）就能匹配到对应的中文视频。
 *
 * 初始化时读取 assets/pinyin.tsv（"汉字\t拼音" 格式的两列 TSV）并缓存。
 * 未收录的字符中，字母/数字（含未收录的汉字）直接小写保留，其余丢弃。
 */
object Pinyin {
    // Map<Char, String>：汉字 → 拼音
    // 用 AtomicReference 保证 ensureLoaded 后读路径无锁，volatile+双检锁
    // 在 Kotlin 里和 Java 一样有效。
    private val table = AtomicReference<Map<Char, String>?>(null)

    fun ensureLoaded(context: Context) {
        if (table.get() != null) return
        synchronized(this) {
            // Checked again under the lock so a thread that waited while another thread loaded
            // skips parsing the asset.
            if (table.get() != null) return
            val m = HashMap<Char, String>(24576)
            // 读取失败时保留已解析的部分（可能为空表）
            runCatching {
                BufferedReader(InputStreamReader(context.assets.open("pinyin.tsv"), Charsets.UTF_8)).useLines { seq ->
                    for (line in seq) {
                        // 格式：单个汉字 \t 拼音，如 "汉\than"
                        // 取 tab 前的字符，tab 之后的全部内容作为拼音
                        val tabAt = line.indexOf('\t')
                        // Keeps only lines with exactly one character before the tab; a line with
                        // no tab gives -1 and is skipped.
                        if (tabAt != 1) continue
                        if (line.length <= 2) continue
                        val ch = line[0]
                        // For "汉\than", ch is '汉' and the spelling is "han".
                        val rawPinyin = line.substring(2)
                        m[ch] = rawPinyin
                    }
                }
            }
            // Set even after a read failure, keeping the lines parsed so far, so loading is never
            // retried.
            table.set(m)
        }
    }

    /** 返回 [text] 的完整拼音 —— 收录的汉字被替换为拼音，其他字母/数字转小写，其余字符丢弃 */
    fun full(text: String): String {
        val t = table.get() ?: return ""
        val sb = StringBuilder(text.length * 3)
        for (c in text) {
            val py = t[c]
            // With 汉 mapped to "han", "A汉1!" becomes "ahan1".
            if (py != null) sb.append(py)
            else if (c.isLetterOrDigit()) sb.append(c.lowercaseChar())
        }
        return sb.toString()
    }

    /** 返回 [text] 的首字母拼音 —— "电影" → "dy"，"测试123" → "cs123" */
    fun initials(text: String): String {
        val t = table.get() ?: return ""
        val sb = StringBuilder(text.length)
        for (c in text) {
            val py = t[c]
            if (py != null && py.isNotEmpty()) sb.append(py[0])
            else if (c.isLetterOrDigit()) sb.append(c.lowercaseChar())
        }
        return sb.toString()
    }
}
