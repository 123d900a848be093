/*
 * Answers host lookups from an in-memory table, normalizing each host with
 * SystemHostResolver.normalizeHost on both write and read so that differently spelled names meet.
 */
package app.giraffe8913.mediasource.security

import java.util.concurrent.ConcurrentHashMap

/**
 * 基于内存 map 的宿主解析器。缺失宿主返回空列表。
 */
class MapHostResolver(initial: Map<String, List<String>> = emptyMap()) : HostResolver {
    private val table = ConcurrentHashMap<String, List<String>>()

    init {
        for ((host, ips) in initial) table[SystemHostResolver.normalizeHost(host)] = ips
    }

    override suspend fun resolve(host: String): List<String> {
        // An unknown host yields an empty list rather than null.
        return table[SystemHostResolver.normalizeHost(host)].orEmpty()
    }

    fun put(host: String, ips: List<String>) {
        table[SystemHostResolver.normalizeHost(host)] = ips
    }
}
