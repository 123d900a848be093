/*
 * Keeps the flags in a ConcurrentHashMap copied from initial; snapshot returns a copy, so later
 * persist calls do not change it.
 */
package app.giraffe8913.mediasource.repo

import java.util.concurrent.ConcurrentHashMap

/** 内存实现：状态仅保存在进程内。 */
class InMemoryEnabledStateStore(
    initial: Map<String, Boolean> = emptyMap(),
) : EnabledStateStore {
    private val values = ConcurrentHashMap(initial)
    override fun snapshot(): Map<String, Boolean> = values.toMap()
    override fun persist(sourceId: String, enabled: Boolean) { values[sourceId] = enabled }
}
