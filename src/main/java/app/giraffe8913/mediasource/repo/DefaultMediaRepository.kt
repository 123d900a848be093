/*
 * Sends every request to the source adapter that lookup finds, and turns a verified detail into a
 * DetailSnapshot whose token is held in the registry as a weak reference. List-style calls pass
 * straight through adapterFor. openDetail fetches, verifies, numbers and registers a snapshot.
 * play accepts a snapshot only while the registry still maps its token to that same object.
 * release and releaseAll remove entries, after which play on those snapshots fails.
 */
package app.giraffe8913.mediasource.repo

import app.giraffe8913.mediasource.adapter.SourceAdapter
import app.giraffe8913.mediasource.model.Category
import app.giraffe8913.mediasource.model.DetailConsistency
import app.giraffe8913.mediasource.model.ErrorCode
import app.giraffe8913.mediasource.model.Outcome
import app.giraffe8913.mediasource.model.Page
import app.giraffe8913.mediasource.model.PageRequest
import app.giraffe8913.mediasource.model.PlayRequest
import app.giraffe8913.mediasource.model.PlaySource
import app.giraffe8913.mediasource.model.SourceRecord
import app.giraffe8913.mediasource.model.Video
import app.giraffe8913.mediasource.model.VideoKey
import app.giraffe8913.mediasource.model.errorOrNull
import app.giraffe8913.mediasource.model.valueOrThrow

import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicLong

/**
 * [MediaRepository] 默认实现 —— 详情快照句柄以弱引用登记在 [registry]。
 * 线程模型：注册表与当前句柄的全部读写在 [lock] 内串行化。
 * openDetail 取号即抢占：序号大者成为当前详情。
 */
internal class DefaultMediaRepository(
    private val lookup: AdapterLookup,
    internal val registry: SnapshotRegistry = MapSnapshotRegistry(),
) : MediaRepository {
    /**
     * Single monitor for registry, current and currentSeq, so openDetail, release and releaseAll
     * change them together.
     */
    private val lock = Any()

    // 单调到达序：openDetail 取号即抢占 —— seq 大者胜
    private val tokenGen = AtomicLong(0)
    /**
     * Held weakly so that being current does not keep a snapshot alive; it can read null once the
     * snapshot is collected.
     */
    private var current: WeakReference<DetailSnapshot>? = null
    /**
     * Zero means nothing is current, and the first token issued is 1, so the first successful open
     * always becomes current.
     */
    private var currentSeq = 0L

    override fun sources(): List<SourceRecord> = lookup.records()

    override fun adapterOf(sourceId: String): SourceAdapter? = lookup.adapterOf(sourceId)

    override suspend fun home(
        sourceId: String,
        req: PageRequest,
    ): Outcome<Page<Video>> = adapterFor(sourceId) { it.home(req) }

    override suspend fun categories(sourceId: String): Outcome<List<Category>> =
        adapterFor(sourceId) { it.categories() }

    override suspend fun list(
        sourceId: String,
        categoryId: String,
        req: PageRequest,
    ): Outcome<Page<Video>> = adapterFor(sourceId) { it.list(categoryId, req) }

    override suspend fun search(
        sourceId: String,
        keyword: String,
        req: PageRequest,
    ): Outcome<Page<Video>> = adapterFor(sourceId) { it.search(keyword, req) }

    /**
     * An unknown sourceId gives INVALID_REQUEST with SOURCE_NOT_FOUND and block never runs;
     * otherwise the adapter's Outcome is returned unchanged.
     */
    private suspend fun <T> adapterFor(
        sourceId: String,
        block: suspend (SourceAdapter) -> Outcome<T>,
    ): Outcome<T> {
        val adapter = lookup.adapterOf(sourceId)
            ?: return Outcome.Err(ErrorCode.INVALID_REQUEST, "SOURCE_NOT_FOUND: $sourceId")
        return block(adapter)
    }

    /**
     * 详情成功且经 [DetailConsistency] 校验后分发 [DetailSnapshot]（携句柄）；
     * 任一步失败返回 [Outcome.Err]，快照不登记、当前详情不变。
     */
    override suspend fun openDetail(videoKey: VideoKey): Outcome<DetailSnapshot> {
        val adapter = lookup.adapterOf(videoKey.sourceId)
            ?: return Outcome.Err(
                ErrorCode.INVALID_REQUEST,
                "SOURCE_NOT_FOUND: ${videoKey.sourceId}",
            )
        val detail = adapter.detail(videoKey)
        // Adapter and consistency errors return here, before a number is taken, so a failed open
        // uses no token.
        detail.errorOrNull()?.let { return it }
        val verified = DetailConsistency.verify(videoKey, detail.valueOrThrow())
        verified.errorOrNull()?.let { return it }
        // 取号即抢占：仅当序号不小于当前序号时才成为当前详情，
        // 较早取号的请求后落地时仍登记但不前置。
        val seq = tokenGen.incrementAndGet()
        val snapshot = DetailSnapshot(verified.valueOrThrow(), seq, adapter)
        synchronized(lock) {
            registry.put(snapshot.token, WeakReference(snapshot))
            if (seq >= currentSeq) {
                currentSeq = seq
                current = WeakReference(snapshot)
            }
            // 顺带清扫注册表
            registry.sweep()
        }
        return Outcome.Ok(snapshot)
    }

    /**
     * 校验快照未释放且与注册表中登记的为同一对象，
     * 再经 [PlayRequest.from] 校验索引后交由原适配器解析。
     */
    override suspend fun play(
        snapshot: DetailSnapshot,
        lineIndex: Int,
        episodeIndex: Int,
    ): Outcome<PlaySource> {
        val ref = synchronized(lock) { registry.refOf(snapshot.token) }
            ?: return Outcome.Err(ErrorCode.INVALID_REQUEST, "SNAPSHOT_RELEASED")
        // Compared by identity: the reference may have been cleared, or another object may carry
        // the same token.
        if (ref.get() !== snapshot) {
            return Outcome.Err(ErrorCode.PARSE_ERROR, "SNAPSHOT_FORGED_OR_STALE: token ${snapshot.token}")
        }
        val request = PlayRequest.from(snapshot.detail, lineIndex, episodeIndex)
        request.errorOrNull()?.let { return it }
        // Uses the adapter that produced the detail, without consulting lookup again.
        return snapshot.adapter.play(request.valueOrThrow())
    }

    override fun release(snapshot: DetailSnapshot) = synchronized(lock) {
        registry.remove(snapshot.token)
        // currentSeq is kept, so a lower-numbered snapshot that lands later still does not become
        // current.
        if (current?.get() === snapshot) current = null
    }

    /**
     * tokenGen keeps counting while currentSeq drops to 0, so the next open becomes current with a
     * fresh token.
     */
    override fun releaseAll() = synchronized(lock) {
        registry.clear()
        current = null
        currentSeq = 0L
    }

    /** 弱句柄注册表清扫：与 releaseAll/release 同锁。 */
    internal fun sweep() = synchronized(lock) { registry.sweep() }

    /**
     * Null when nothing is current or the current snapshot has been collected.
     */
    internal fun currentToken(): Long? = synchronized(lock) { current?.get()?.token }

    /** 注册表现存句柄数（不触发清扫）。 */
    internal fun handleCount(): Int = synchronized(lock) { registry.size() }
}
