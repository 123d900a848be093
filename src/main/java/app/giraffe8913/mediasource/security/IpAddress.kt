/*
 * Parses host strings into integer groups (four octets, or eight 16-bit groups) and maps them to
 * an IpClass without any name lookup. Every public check runs the same path: normalize, try the
 * IPv4 parser, then the IPv6 parser, then the matching classifier. IPv6 forms that carry an IPv4
 * address (mapped, compatible, NAT64 and 6to4) are turned back into octets and classified by the
 * IPv4 rules. The object holds no state, so calls may come in any order.
 */
package app.giraffe8913.mediasource.security

/**
 * IP-address primitives for host-trust checks.
 *
 * Pure Kotlin/JVM with no `android.*` imports. Addresses are parsed into int
 * groups so special-address classification is exact and no name resolution is
 * ever involved.
 *
 * Scope: IPv4, plain IPv6, IPv6 zone-stripping, IPv4-mapped IPv6
 * (`::ffff:a.b.c.d`), NAT64 (`64:ff9b::/96` and `64:ff9b:1::/48`), and IPv6
 * transition-mechanism detection. It does NOT do IDNA/punycode,
 * percent-decoded hosts, or full RFC 6052 universal-format NAT64.
 */
internal object IpAddress {

    /** Normalize a host literal: trim, strip IPv6 brackets, lowercase. */
    fun normalize(ip: String): String =
        ip.trim().removeSurrounding("[", "]").lowercase()

    /** True if [value], once normalized, is a syntactically valid IPv4 or IPv6 literal. */
    fun isIpLiteral(value: String): Boolean {
        // Unlike classify, this does not trim a trailing dot, so "10.0.0.1." is not a literal
        // here.
        val v = normalize(value)
        return parseV4(v) != null || parseV6(v) != null
    }

    /**
     * True when [value] is classified as a dangerous range (private / loopback /
     * link-local / CGNAT / fake-proxy / reserved / multicast), after unwrapping
     * IPv4-mapped IPv6 (`::ffff:a.b.c.d`) and NAT64 (`64:ff9b::/96`) to their
     * embedded IPv4.
     */
    fun isPrivateOrReserved(value: String): Boolean = classify(value).dangerous

    /**
     * True when [value] is an IPv6 transition-mechanism address: 6to4 (`2002::/16`)
     * or Teredo (`2001:0::/32`).
     */
    fun isTunnelOnly(value: String): Boolean {
        // IPv4 input always returns false, because parseV6 rejects any string without a colon.
        val v6 = parseV6(normalize(value)) ?: return false
        // Teredo needs the first two groups, while 6to4 needs only the first, e.g.
        // "2002:c0a8:101::" is true.
        return (v6[0] == 0x2001 && v6[1] == 0x0000) || v6[0] == 0x2002
    }

    /** Full classification of a literal. */
    fun classify(value: String): IpClass {
        // Trailing dots are dropped, so "10.0.0.1." classifies as PRIVATE.
        val v = normalize(value).trimEnd('.')
        parseV4(v)?.let { return classifyV4(it) }
        parseV6(v)?.let { return classifyV6(it) }
        return IpClass.UNKNOWN
    }

    private fun classifyV4(p: IntArray): IpClass {
        // The fourth octet is never read, since every range below is a /24 or wider.
        val a = p[0]; val b = p[1]; val c = p[2]
        return when {
            a == 0 -> IpClass.RESERVED                              // 0.0.0.0/8 "this network"
            a == 10 -> IpClass.PRIVATE                              // 10/8
            a == 100 && b in 64..127 -> IpClass.CGNAT               // 100.64.0.0/10
            a == 127 -> IpClass.LOOPBACK                            // 127/8
            a == 169 && b == 254 -> IpClass.LINK_LOCAL              // 169.254/16
            a == 172 && b in 16..31 -> IpClass.PRIVATE              // 172.16/12
            a == 192 && b == 0 && c == 0 -> IpClass.RESERVED        // 192.0.0/24
            a == 192 && b == 0 && c == 2 -> IpClass.RESERVED        // 192.0.2/24 TEST-NET-1
            a == 192 && b == 88 && c == 99 -> IpClass.RESERVED      // 192.88.99/24 (deprecated 6to4 relay)
            a == 192 && b == 168 -> IpClass.PRIVATE                 // 192.168/16
            a == 198 && (b == 18 || b == 19) -> IpClass.FAKE_PROXY  // 198.18/15
            a == 198 && b == 51 && c == 100 -> IpClass.RESERVED     // 198.51.100/24 TEST-NET-2
            a == 203 && b == 0 && c == 113 -> IpClass.RESERVED      // 203.0.113/24 TEST-NET-3
            a in 224..239 -> IpClass.MULTICAST                      // 224/4
            // This also covers the broadcast address 255.255.255.255.
            a >= 240 -> IpClass.RESERVED                            // 240/4 + 255.255.255.255 broadcast
            else -> IpClass.PUBLIC
        }
    }

    private fun classifyV6(h: IntArray): IpClass {
        // IPv4-mapped ::ffff:a.b.c.d — classify by the embedded v4.
        if (h[0] == 0 && h[1] == 0 && h[2] == 0 && h[3] == 0 && h[4] == 0 && h[5] == 0xffff) {
            return classifyV4(v4Of(h[6], h[7]))
        }
        if (h[0] == 0 && h[1] == 0 && h[2] == 0 && h[3] == 0 && h[4] == 0 && h[5] == 0) {
            if (h[6] == 0 && h[7] == 0) return IpClass.RESERVED // ::
            if (h[6] == 0 && h[7] == 1) return IpClass.LOOPBACK // ::1
            return classifyV4(v4Of(h[6], h[7]))                 // v4-compatible (deprecated)
        }
        // NAT64 64:ff9b::/96 — embedded v4 (low 32 bits) classified.
        if (h[0] == 0x0064 && h[1] == 0xff9b && h[2] == 0 && h[3] == 0 && h[4] == 0 && h[5] == 0) {
            return classifyV4(v4Of(h[6], h[7]))
        }
        // NAT64 local-use 64:ff9b:1::/48 — treated as reserved.
        if (h[0] == 0x0064 && h[1] == 0xff9b && h[2] == 0x0001) {
            return IpClass.RESERVED
        }
        if (h[0] == 0x2002) return classifyV4(v4Of(h[1], h[2]))               // 6to4 2002::/16
        // Teredo counts as PUBLIC here, so callers must use isTunnelOnly to tell it apart.
        if (h[0] == 0x2001 && h[1] == 0x0000) return IpClass.PUBLIC           // Teredo 2001:0::/32 (tunnel-only)
        if (h[0] == 0x2001 && h[1] == 0x0db8) return IpClass.RESERVED         // documentation 2001:db8::/32
        if (h[0] == 0x0100 && h[1] == 0 && h[2] == 0 && h[3] == 0) return IpClass.RESERVED // discard-only 100::/64
        // The mask keeps the top seven bits, so first groups beginning fc or fd both match.
        if ((h[0] and 0xfe00) == 0xfc00) return IpClass.PRIVATE               // ULA fc00::/7
        // The mask keeps the top ten bits, so fe80 through febf match.
        if ((h[0] and 0xffc0) == 0xfe80) return IpClass.LINK_LOCAL            // fe80::/10
        if ((h[0] and 0xffc0) == 0xfec0) return IpClass.PRIVATE               // deprecated site-local fec0::/10
        if ((h[0] and 0xff00) == 0xff00) return IpClass.MULTICAST             // ffxx::/8
        return IpClass.PUBLIC
    }

    /**
     * Splits two groups into four octets: hi 0xc0a8 and lo 0x0101 give [192, 168, 1, 1].
     */
    private fun v4Of(hi: Int, lo: Int): IntArray =
        intArrayOf((hi shr 8) and 0xff, hi and 0xff, (lo shr 8) and 0xff, lo and 0xff)

    /** IPv4 literal parse (dotted-quad, strict: 4 labels, each 0..255, no signs/spaces). */
    private fun parseV4(s: String): IntArray? {
        // split keeps empty pieces, so "1..2.3" yields an empty label that is rejected below.
        val parts = s.split(".")
        if (parts.size != 4) return null
        // IntArray's constructor is inline, so each return null inside the lambda returns from
        // parseV4 itself.
        return IntArray(4) { i ->
            val p = parts[i]
            // Leading zeros are allowed and read as decimal: "010" is 10.
            if (p.isEmpty() || p.length > 3) return null
            // This check turns away signs such as "+1", which toIntOrNull would otherwise accept.
            if (!p.all { it.isDigit() }) return null
            val n = p.toIntOrNull() ?: return null
            if (n !in 0..255) return null
            n
        }
    }

    /**
     * IPv6 literal parse → 8 16-bit groups, or null when invalid. Handles `::`
     * compression, a trailing embedded IPv4 (`::ffff:1.2.3.4`), and a `%zone`
     * suffix (stripped before parsing).
     */
    private fun parseV6(raw: String): IntArray? {
        // A colon is required, which keeps dotted IPv4 strings out of IPv6 parsing.
        if (':' !in raw) return null
        // "fe80::1%eth0" becomes "fe80::1".
        val v = raw.substringBefore('%') // zone-strip
        // Rewrite any embedded IPv4 tail into two hex groups.
        val working = run {
            val lastColon = v.lastIndexOf(':')
            if ('.' in v && lastColon >= 0) {
                val v4 = parseV4(v.substring(lastColon + 1)) ?: return null
                val hi = ((v4[0] shl 8) or v4[1]).toString(16)
                val lo = ((v4[2] shl 8) or v4[3]).toString(16)
                v.substring(0, lastColon + 1) + "$hi:$lo"
            } else v
        }
        val dc = working.indexOf("::")
        val head: List<String>
        val tail: List<String>
        if (dc >= 0) {
            // The second search starts one character on, so ":::" is rejected.
            if (working.indexOf("::", dc + 1) >= 0) return null // at most one '::'
            // Dropping empty pieces removes the blanks that a leading or trailing "::" leaves
            // behind.
            head = working.substring(0, dc).split(":").filter { it.isNotEmpty() }
            tail = working.substring(dc + 2).split(":").filter { it.isNotEmpty() }
        } else {
            head = working.split(":").filter { it.isNotEmpty() }
            tail = emptyList()
        }
        val total = head.size + tail.size
        // Without compression there must be exactly eight groups.
        if (dc < 0 && total != 8) return null
        // With "::" the total may still reach eight, and the gap then fills with zero groups.
        if (total > 8) return null
        // Each group holds at most 4 hex digits.
        if (head.any { it.length > 4 }) return null
        if (tail.any { it.length > 4 }) return null
        // For "fe80::1", head is [fe80] and tail is [1], so six zero groups go between them.
        val fillCount = 8 - head.size - tail.size
        val all = head + List(fillCount) { "0" } + tail
        return IntArray(8) { i ->
            val n = all[i].toIntOrNull(16) ?: return null
            // Four hex digits already stay within 0xffff, so this mainly rejects signed groups
            // such as "-1".
            if (n !in 0..0xffff) return null
            n
        }
    }
}
