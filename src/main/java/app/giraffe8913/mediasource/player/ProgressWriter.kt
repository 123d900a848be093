/*
 * Queues progress items on an unbounded channel, and one coroutine in the given scope writes them
 * to the store in submission order, so submit never suspends. An atomic counter tracks items not
 * yet finished, which lets awaitIdle poll until writes drain.
 */
package app.giraffe8913.mediasource.player

import app.giraffe8913.mediasource.data.ProgressItem
import app.giraffe8913.mediasource.data.ProgressStore

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * 进度存储写入器：串行消费、不阻塞调用方、put 失败仅丢本次（best-effort），
 * 生命周期跟随传入的作用域。
 */
class ProgressWriter(
    private val store: ProgressStore,
    scope: CoroutineScope,
) {
    private val channel = Channel<ProgressItem>(Channel.UNLIMITED)
    /**
     * Incremented before each send and decremented after each put, whether it succeeds or fails,
     * so it reaches zero only once the queue is drained.
     */
    private val pending = AtomicInteger(0)

    init {
        scope.launch {
            for (item in channel) {
                try {
                    store.put(item)
                } catch (_: Exception) {
                    // 丢本次，不让一次失败拖垮整条写入流水线
                } finally {
                    pending.decrementAndGet()
                }
            }
        }
    }

    fun submit(item: ProgressItem) {
        pending.incrementAndGet()
        // 发送失败（如通道已关闭）时补减计数
        if (channel.trySend(item).isFailure) pending.decrementAndGet()
    }

    /** 测试可见：排空已提交的写入。 */
    suspend fun awaitIdle(timeoutMillis: Long = 2000) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        // Polls every 5 ms and returns at the deadline even if writes remain, without signalling
        // that it timed out.
        while (pending.get() > 0 && System.currentTimeMillis() < deadline) kotlinx.coroutines.delay(5)
    }
}
