/*
 * Contract that maps a long token to a weak snapshot reference; an entry stays until sweep, remove
 * or clear drops it.
 */
package app.giraffe8913.mediasource.repo

import java.lang.ref.WeakReference

/**
 * WeakReference 快照表合同：把 long token → WeakReference<DetailSnapshot>。
 * GC 后 ref.get() 为 null。
 */
interface SnapshotRegistry {
    fun put(token: Long, ref: WeakReference<DetailSnapshot>)
    fun refOf(token: Long): WeakReference<DetailSnapshot>?
    fun remove(token: Long)
    /** 删除 ref.get() == null 的项。 */
    fun sweep()
    fun clear()
    fun size(): Int
}
