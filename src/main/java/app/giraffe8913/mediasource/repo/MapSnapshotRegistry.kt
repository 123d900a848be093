/*
 * Keeps weak snapshot references in an insertion-ordered map keyed by token; put replaces any
 * earlier reference for the same token.
 */
package app.giraffe8913.mediasource.repo

import java.lang.ref.WeakReference

/** 默认实现：基于内部 LinkedHashMap。 */
class MapSnapshotRegistry : SnapshotRegistry {

    private val entries = LinkedHashMap<Long, WeakReference<DetailSnapshot>>()

    override fun put(token: Long, ref: WeakReference<DetailSnapshot>) {
        entries[token] = ref
    }

    override fun refOf(token: Long): WeakReference<DetailSnapshot>? = entries[token]

    override fun remove(token: Long) {
        entries.remove(token)
    }

    override fun sweep() {
        // filterValues builds a separate map, so the dead keys are collected before any removal
        // and the map is never changed while it is scanned.
        val dead = entries.filterValues { it.get() == null }.keys
        dead.forEach { entries.remove(it) }
    }

    override fun clear() {
        entries.clear()
    }

    override fun size(): Int = entries.size
}
