/*
 * Keeps one frozen IP list per adapter and host for DNS lookups. pin returns a Handle that carries
 * a generation from a shared counter. release removes the entry only while it still holds that
 * generation, so overlapping pins for one host can be released in any order.
 */
package app.giraffe8913.mediasource.security

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * 按 adapterId + host 保存预 pin 的 IP 列表。
 * 每次 pin 分配自增代际号，只有 release 持有的 generation 与当前 Entry 一致才真删，
 * 避免误删之后写入的 pin。
 */
class PinTable {

    /** 预 pin 句柄:持有 [adapterId, host] + generation + 当时冻结的 IP 列表;[release] 以 (adapterId,host,generation) 精确同一。 */
    class Handle(val adapterId: String, val host: String, val generation: Long, val ips: List<String>)

    private val pins = ConcurrentHashMap<String, Entry>()
    private val generation = AtomicLong(0L)

    private data class Entry(val generation: Long, val ips: List<String>)

    private fun key(adapterId: String, host: String): String {
        return "$adapterId|${keyHost(host)}"
    }

    private fun keyHost(host: String): String {
        // Brackets and a trailing dot are stripped after normalization, so bracketed or
        // dot-terminated spellings of a host share one key.
        return IpAddress.normalize(host).removeSurrounding("[", "]").trimEnd('.')
    }

    /** 取 [binding] allowedIps 全量冻结为 expected IP 列表并写入 pin 表。 */
    fun pin(binding: IpBinding): Handle = pin(binding.adapterId, binding.host, binding.allowedIps)

    fun pin(adapterId: String, host: String, ips: List<String>): Handle {
        val k = key(adapterId, host)
        // Canonicalizing and then dropping duplicates stores each address once; an empty input
        // pins an empty list, which expected still reports as pinned.
        val frozen = ips.map(IpCanon::of).distinct()
        val gen = generation.incrementAndGet()
        pins[k] = Entry(gen, frozen)
        return Handle(adapterId, keyHost(host), gen, frozen)
    }

    /** 返回 host 的 expected 列表；无 pin 时为 null。 */
    fun expected(adapterId: String, host: String): List<String>? = pins[key(adapterId, host)]?.ips

    /**
     * 释放 handle 持有的**同一次** pin。generation 不匹配说明更新鲜的 pin 已接手,本次不删;
     * 用 computeIfPresent 让"代际比较 + 删除"在 per-key 锁里原子化——不与并发 pin() 赛跑。
     */
    fun release(handle: Handle) {
        val k = key(handle.adapterId, handle.host)
        // For example, a pin gets generation 1 and a later pin for the same host gets 2; releasing
        // the first handle then finds 2 and keeps the entry.
        pins.computeIfPresent(k) { _, e -> if (e.generation == handle.generation) null else e }
    }

    /**
     * 清空同一 adapter 的全部预 pin。
     */
    fun releaseAll(adapterId: String) {
        val prefix = key(adapterId, "")
        pins.keys.filter { it.startsWith(prefix) }.forEach { pins.remove(it) }
    }

    fun clearAll() = pins.clear()

    val size: Int
        get() = pins.size
}
