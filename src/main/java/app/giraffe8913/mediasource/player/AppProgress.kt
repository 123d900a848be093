/*
 * Lazily builds one process-wide ProgressWriter on the Room progress store, with a scope whose IO
 * dispatcher view runs one task at a time, so progress writes are serialized.
 */
package app.giraffe8913.mediasource.player

import android.content.Context
import app.giraffe8913.mediasource.data.MediaDatabase
import app.giraffe8913.mediasource.data.RoomProgressStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * [ProgressWriter] 的应用级单例：整个进程只开一个写入队列，
 * 在 IO 调度器上并发度限制为 1。
 */
object AppProgress {
    /**
     * Volatile lets the unlocked first check see a writer another thread published inside the
     * lock.
     */
    @Volatile
    private var writer: ProgressWriter? = null

    fun writer(context: Context): ProgressWriter =
        writer ?: synchronized(this) {
            // The second check, under the lock, stops two threads that both saw null from creating
            // two writers and two queues.
            writer ?: ProgressWriter(
                RoomProgressStore(MediaDatabase.get(context).progress()),
                CoroutineScope(
                    SupervisorJob() + Dispatchers.IO.limitedParallelism(1),
                ),
            ).also { writer = it }
        }
}
