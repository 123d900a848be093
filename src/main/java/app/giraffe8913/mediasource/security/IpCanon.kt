/*
 * Turns an IP literal into one comparison key. Input first goes through IpAddress.normalize. Text
 * with no colon is returned as is. Otherwise expand yields eight hextets, and the result is
 * rebuilt as either a short special form or a full lowercase colon list.
 */
package app.giraffe8913.mediasource.security

/**
 * 规范已归一化 IP 字面量为可比较的唯一文本键（供链路比对）。
 * 同一地址的不同合法写法应视作同一目标：`::ffff:10.0.0.5` 与 `::ffff:a00:5`、`::1` 与完整展开
 * `0:0:0:0:0:0:0:1`、`FE80::1` 与大小写变体。故 v6 展开为 8 个 16 进制组再重组成无前导零、
 * 小写的规范串；IPv4 映射地址统一写成 `::ffff:a.b.c.d`。
 *
 * 解析异常静默回退原串：比对只要"相同→相同键"，异常串保持原样，不会把两个不同异常串误合并。
 */
internal object IpCanon {
    fun of(raw: String): String {
        val s = IpAddress.normalize(raw)
        if (!s.contains(':')) return s // v4 归一化后即唯一串
        // When expand rejects the text, the normalized string itself becomes the key.
        val hextets = expand(s) ?: return s
        // v4 映射：前 5 段全零、第 6 段 0xffff、后 32 位即 v4 。
        if (hextets.take(5).all { it == 0 } && hextets[5] == 0xffff) {
            return "::ffff:" + (listOf(hextets[6] shr 8, hextets[6] and 0xff, hextets[7] shr 8, hextets[7] and 0xff))
                .joinToString(".")
        }
        if (hextets.all { it == 0 }) return "::" // 未指定 ::
        if (hextets.take(7).all { it == 0 } && hextets[7] == 1) return "::1" // 环回
        // No "::" compression is applied here, so "fe80::1" becomes "fe80:0:0:0:0:0:0:1"; only the
        // unspecified and loopback addresses get the short form.
        return hextets.joinToString(":") { it.toString(16) }
    }

    /**
     * 把 v6 文本展开为 8 个 0..0xffff 组；同时处理混合点分尾（::ffff:1.2.3.4）与 :: 压缩。
     * 格式非法（段数对不上、段非 hex 或超出 0..0xffff）返 null。
     */
    private fun expand(s: String): IntArray? {
        var text = s
        // 混合表示：点分尾转成两个 hex 组再一并展开。
        val lastColon = text.lastIndexOf(':')
        if (text.contains('.') && lastColon >= 0) {
            val parts = text.substring(lastColon + 1).split(".")
            if (parts.size != 4) return null
            val nums = parts.map { it.toIntOrNull() }
            if (nums.any { it == null || it !in 0..255 }) return null
            val p = nums.map { it!! }
            val hi = ((p[0] shl 8) or p[1]).toString(16)
            val lo = ((p[2] shl 8) or p[3]).toString(16)
            text = text.substring(0, lastColon + 1) + hi + ":" + lo
        }
        val doubleColon = text.indexOf("::")
        val head: List<String>
        val tail: List<String>
        if (doubleColon >= 0) {
            head = text.substring(0, doubleColon).split(":").filter { it.isNotEmpty() }
            tail = text.substring(doubleColon + 2).split(":").filter { it.isNotEmpty() }
        } else {
            head = text.split(":").filter { it.isNotEmpty() }
            tail = emptyList()
        }
        // :: 缺失时必须恰好 8 组；有 :: 时组数 ≤ 8，差额补零。
        if (doubleColon < 0 && head.size != 8) return null
        if (head.size + tail.size > 8) return null
        // Example: "fe80::1" has head [fe80] and tail [1], so six zero groups are inserted between
        // them.
        val zeros = 8 - head.size - tail.size
        val all = head + List(zeros) { "0" } + tail
        val out = IntArray(8)
        for (i in 0 until 8) {
            val v = all[i].toIntOrNull(16) ?: return null
            // This rejects groups wider than four hex digits, such as "10000".
            if (v !in 0..0xffff) return null
            out[i] = v
        }
        return out
    }
}
