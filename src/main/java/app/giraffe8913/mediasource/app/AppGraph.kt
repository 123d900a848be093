/*
 * Builds, once per process, the whole network and adapter stack and keeps it behind one volatile
 * reference that every public call reads. `init` wires an allowlist, grant store, block list and
 * resolver into one host policy, which then feeds the transport factory and the adapter store. The
 * adapter store reads specs from bundled assets and from the user import folder. After `init`
 * publishes the instance, background coroutines restore deleted marks, enable overrides, grants
 * and the block list. Every other member reads the published instance and returns an empty or
 * failing default when it is null, except `repository`, which throws. `close` cancels the scope,
 * clears pins and resets the reference so a later `init` builds everything afresh.
 */
package app.giraffe8913.mediasource.app

import android.content.Context
import android.content.res.AssetManager
import androidx.media3.datasource.DataSource
import app.giraffe8913.mediasource.adapter.json.SpecLevel
import app.giraffe8913.mediasource.adapter.json.SpecParser
import app.giraffe8913.mediasource.adapter.json.SpecValidator
import app.giraffe8913.mediasource.adapter.json.hasErrors
import app.giraffe8913.mediasource.data.AdapterStateDataStore
import app.giraffe8913.mediasource.data.BlockListDataStore
import app.giraffe8913.mediasource.data.MediaDatabase
import app.giraffe8913.mediasource.data.RoomBackedGrantStore
import app.giraffe8913.mediasource.image.PosterDenyWatch
import app.giraffe8913.mediasource.model.ErrorCode
import app.giraffe8913.mediasource.model.Outcome
import app.giraffe8913.mediasource.model.SourceRecord
import app.giraffe8913.mediasource.model.valueOrNull
import app.giraffe8913.mediasource.net.HttpConfig
import app.giraffe8913.mediasource.net.SecureTransportFactory
import app.giraffe8913.mediasource.player.SecureDataSourceFactory
import app.giraffe8913.mediasource.repo.AdapterLoadState
import app.giraffe8913.mediasource.repo.AdapterStore
import app.giraffe8913.mediasource.repo.DefaultMediaRepository
import app.giraffe8913.mediasource.repo.MediaRepository
import app.giraffe8913.mediasource.repo.SourceIssue
import app.giraffe8913.mediasource.repo.SpecFile
import app.giraffe8913.mediasource.repo.SpecOrigin
import app.giraffe8913.mediasource.repo.SpecSource
import app.giraffe8913.mediasource.security.DefaultHostPolicy
import app.giraffe8913.mediasource.security.HostPolicy
import app.giraffe8913.mediasource.security.HostSyntax
import app.giraffe8913.mediasource.security.IpAddress
import app.giraffe8913.mediasource.security.IpClass
import app.giraffe8913.mediasource.security.IpClassifier
import app.giraffe8913.mediasource.security.LambdaAllowlistRegistry
import app.giraffe8913.mediasource.security.NetworkGrant
import app.giraffe8913.mediasource.security.PinTable
import app.giraffe8913.mediasource.security.SystemHostResolver
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * 应用级手动依赖注入容器：进程级 object，汇集所有具体实现。
 *
 * [Instance] 聚合所有单例协作者（包括 Repository）；读接口（[loadState]/[sources]/[issues]/
 * [setSourceEnabled]/[reloadSource]/[importAdapter] 等）在未 [init] 时给安全默认值；
 * 只有 [repository] 在未 init 时抛 [IllegalStateException]。
 */
object AppGraph {
    /**
     * One folder name used in two places: as the asset subfolder and as the subfolder under
     * filesDir.
     */
    private const val DIR = "adapters"

    /**
     * Holds every collaborator built by a single init. Publishing one reference makes all of them
     * visible together, and close drops them together.
     */
    private class Instance(
        val scope: CoroutineScope,
        val store: AdapterStore,
        val repository: MediaRepository,
        val grants: RoomBackedGrantStore,
        val pins: PinTable,
        val hostPolicy: DefaultHostPolicy,
        val resolver: SystemHostResolver,
        val enabledState: AdapterStateDataStore,
        /** 用户导入的适配器 spec 目录（`filesDir/adapters/`），供导入写盘用。 */
        val adapterDir: File,
        /** 全局主机拦截清单 store。 */
        val blockList: BlockListDataStore,
    )

    /**
     * Volatile so that accessors on any thread see the published Instance without locking. Writes
     * happen only inside the synchronized init and close.
     */
    @Volatile
    private var instance: Instance? = null

    /**
     * 手动 DI：装配协作者并用扫描到的适配器装起 [AdapterStore]。幂等。
     *
     * 构建或启动期任一步抛异常时不留半初始化状态：取消 scope、复位 instance 后再抛出。
     */
    @Synchronized
    fun init(context: Context) {
        // Makes init idempotent. Because init is synchronized, two concurrent callers cannot both
        // build a graph.
        if (instance != null) return
        // Keeps only the application context, so the long-lived graph does not hold the caller's
        // context.
        val app = context.applicationContext
        val config = HttpConfig.DEFAULT
        // 应用级作用域：承载授权、删除/开关状态与拦截清单的后台加载。
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // The build phase. If any constructor throws, the catch below cancels the scope and
        // rethrows, leaving instance null.
        val built = try {
            // store 在 registry 之后才构造，回调经可空引用延迟读取 store；store 未就绪时给默认值。
            var storeRef: AdapterStore? = null
            // The allowlist exists before the store, so its callbacks read storeRef lazily. Until
            // storeRef is set, strict yields false and lookup yields null.
            val allowlist = LambdaAllowlistRegistry(
                strict = { id -> storeRef?.specOf(id)?.strictAllowlist == true },
                lookup = { id ->
                    storeRef?.specOf(id)?.let {
                        // The default port follows the spec's baseUrl scheme: an https prefix in
                        // any case gives the https default, and anything else falls back to http.
                        val defPort = HostSyntax.defaultPort(if (it.baseUrl.startsWith("https", ignoreCase = true)) "https" else "http")
                        // Entries that fail to parse are dropped silently, and distinct removes
                        // duplicates.
                        it.allowedHosts.mapNotNull { e -> HostSyntax.parseAllowEntry(e, defPort).valueOrNull() }.distinct()
                    }
                },
            )
            // Grants, enabled state and the block list all persist in the background on the shared
            // app scope, so cancelling that scope stops their work.
            val grants = RoomBackedGrantStore(MediaDatabase.get(app).networkGrants(), scope)
            val enabledState = AdapterStateDataStore(app, scope)
            val pins = PinTable()
            val resolver = SystemHostResolver()
            val blockList = BlockListDataStore(app, scope)
            // This one policy instance is shared by adapter transports, dataSourceFactory and
            // posterNetwork, so blocks and grants apply the same way everywhere.
            val hostPolicy = DefaultHostPolicy(allowlist, grants, resolver, blockList)
            val transportFactory = SecureTransportFactory(hostPolicy, pins)
            val specSources = listOf(
                AssetSpecSource(app.assets),             // 内置资产
                FileSpecSource(File(app.filesDir, DIR)), // 用户导入目录
            )
            // Each adapter gets its own transport from the shared factory, keyed by the value
            // AdapterStore passes in.
            val s = AdapterStore(
                specs = specSources,
                transportFor = { transportFactory.forAdapter(it) },
                config = config,
                enabledState = enabledState,
            )
            // From here on, the allowlist callbacks see real specs.
            storeRef = s
            val repo = DefaultMediaRepository(s)
            // The same path as the FileSpecSource folder, so files written by importAdapter are
            // found on the next rescan.
            val adapterDir = File(app.filesDir, DIR)
            Instance(scope, s, repo, grants, pins, hostPolicy, resolver, enabledState, adapterDir, blockList)
        } catch (e: Exception) {
            // Cancels the scope so that coroutines already started by the stores do not outlive
            // the failed build.
            scope.cancel()
            instance = null
            throw e
        }

        // The startup phase. It gets the same rollback so that a failure here also leaves no
        // half-published graph.
        try {
            // Published before loading starts, so accessors can see the store and its load state
            // while the load is running.
            instance = built
            built.store.startInitialLoad(built.scope)
            // 恢复删除标记与开关状态；任一步失败即放弃其余恢复，不影响启动。
            built.scope.launch {
                // Deleted marks are applied before enable overrides, inside one coroutine. If the
                // first step throws, the second is skipped.
                runCatching {
                    built.store.applyDeleted(built.enabledState.loadDeleted())
                    built.store.applyEnabledOverrides(built.enabledState.load())
                }
            }
            // 恢复已持久化的授权；失败则当作没有授权。
            built.scope.launch { runCatching { built.grants.load() } }
            // 恢复全局拦截清单；失败则当作没有拦截。
            built.scope.launch { runCatching { built.blockList.load() } }
        } catch (e: Exception) {
            // Undoes the publish from above, so isInitialized goes back to false before the
            // exception propagates.
            scope.cancel()
            instance = null
            throw e
        }
    }

    /** 是否已初始化。 */
    val isInitialized: Boolean get() = instance != null

    /**
     * Strict decoding: malformed or unmappable bytes give null instead of replacement characters.
     * A leading BOM is stripped, so bytes EF BB BF 7B decode to "{".
     */
    private fun decodeStrictUtf8(bytes: ByteArray): String? = try {
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
            .removePrefix("\uFEFF") // 去掉开头的 UTF-8 BOM
    } catch (_: CharacterCodingException) {
        null
    }

    /**
     * Lists only names ending in .json in any case, sorted by name so the load order is stable. An
     * IOException yields an empty list.
     */
    private class AssetSpecSource(private val assets: AssetManager) : SpecSource {
        override fun list(): List<SpecFile> = try {
            (assets.list(DIR) ?: emptyArray())
                .filter { it.endsWith(".json", true) }
                .sorted()
                .map { SpecFile(it, SpecOrigin.ASSETS) }
        } catch (_: IOException) {
            emptyList()
        }

        /**
         * Returns null when the asset cannot be opened or is not valid UTF-8.
         */
        override fun read(file: SpecFile): String? = try {
            assets.open("$DIR/${file.name}").use { decodeStrictUtf8(it.readBytes()) }
        } catch (_: IOException) {
            null
        }
    }

    /**
     * listFiles returns null when the folder is missing, which gives an empty list. Only regular
     * files are kept, and any exception also yields an empty list.
     */
    private class FileSpecSource(private val dir: File) : SpecSource {
        override fun list(): List<SpecFile> = try {
            (dir.listFiles() ?: emptyArray<File>())
                .filter { it.isFile && it.name.endsWith(".json", true) }
                .sortedBy { it.name }
                .map { SpecFile(it.name, SpecOrigin.FILES) }
        } catch (_: Exception) {
            emptyList()
        }

        /**
         * Returns null on an I/O failure or invalid UTF-8.
         */
        override fun read(file: SpecFile): String? = try {
            decodeStrictUtf8(File(dir, file.name).readBytes())
        } catch (_: IOException) {
            null
        }
    }

    /** UI 观测用：装载状态（未初始化 = Idle）。 */
    val loadState: AdapterLoadState get() = instance?.store?.state?.value ?: AdapterLoadState.Idle

    /** UI 观测用：装载状态流（未初始化 = null）；首次装载晚于界面读取时据此刷新。 */
    val loadStates: StateFlow<AdapterLoadState>? get() = instance?.store?.state

    /** UI 写接口：重扫全部 spec。未初始化 → no-op。 */
    suspend fun rescanAdapters() {
        instance?.store?.rescan()
    }

    /** UI 观测用：已加载适配器（未初始化 = 空）。 */
    val sources: List<SourceRecord> get() = instance?.store?.records() ?: emptyList()

    /** UI 观测用：逐条加载问题（未初始化 = 空）。 */
    val issues: List<SourceIssue> get() = instance?.store?.issues() ?: emptyList()

    /** UI 写接口：开关 adapter。未初始化 → false。 */
    fun setSourceEnabled(sourceId: String, enabled: Boolean): Boolean =
        instance?.store?.setEnabled(sourceId, enabled) ?: false

    /** UI 写接口：删除卡。先在 store 标删，成功后再持久化删除标记。未初始化 → false。 */
    fun deleteSource(sourceId: String): Boolean {
        val inst = instance ?: return false
        // The store is marked first, and the deleted mark is persisted only on success, so a
        // failed or unknown id leaves nothing stored.
        val ok = inst.store.markDeleted(sourceId)
        if (ok) { // 标删成功 → 持久化删除标记
            inst.enabledState.persistDeleted(sourceId)
        }
        return ok
    }

    /**
     * UI 写接口：导入。解析并校验 → 写入 adapterDir → 重扫后返回注册结果（复用 [SpecParser]/[SpecValidator]）。
     * 未初始化 → Err。
     */
    suspend fun importAdapter(json: String): Outcome<SourceRecord> {
        // Import runs in this order: parse, then validate, then write, then clear the deleted
        // marks, then rescan, then look up the record. Any failure before the write leaves the
        // disk untouched.
        val inst = instance ?: return Outcome.Err(ErrorCode.INVALID_REQUEST, "AppGraph not initialized")
        // 解析或校验有 ERROR 级问题即拒绝、不落盘；警告不阻断导入。
        val parsed = SpecParser.parse(json)
        val spec = parsed.spec
        if (spec == null || parsed.errors.hasErrors()) {
            // Prefers the first ERROR-level entry and falls back to any entry. A null spec with no
            // entries at all gets a generic message.
            val hit = parsed.errors.firstOrNull { it.level == SpecLevel.ERROR } ?: parsed.errors.firstOrNull()
            val msg = if (hit != null) "${hit.path}: ${hit.message}" else "JSON 解析失败"
            return Outcome.Err(ErrorCode.PARSE_ERROR, msg)
        }
        val validation = SpecValidator.validate(spec)
        // Only ERROR-level validation results block the import, so first with that level cannot
        // fail here.
        if (validation.hasErrors()) {
            val e = validation.first { it.level == SpecLevel.ERROR }
            return Outcome.Err(ErrorCode.INVALID_REQUEST, "${e.path}: ${e.message}")
        }
        // The file is named after spec.id, so importing the same id again overwrites the earlier
        // file. mkdirs runs only when the folder is missing.
        val writeFailure = runCatching {
            if (!inst.adapterDir.exists()) inst.adapterDir.mkdirs()
            File(inst.adapterDir, "${spec.id}.json").writeText(json)
        }.exceptionOrNull()
        if (writeFailure != null) {
            return Outcome.Err(ErrorCode.INVALID_REQUEST, "写文件失败：${writeFailure.message}")
        }
        // 该 id 可能曾被删除：导入即清除删除标记，免得重扫时被跳过。
        inst.store.undelete(spec.id)
        inst.enabledState.forgetDeleted(spec.id)
        inst.store.rescan()
        // The record is read back after rescan. If the store did not register the id, the import
        // reports an error even though the file was written.
        val record = inst.store.records().firstOrNull { it.source.id == spec.id }
            ?: return Outcome.Err(ErrorCode.INVALID_REQUEST, "导入后未能注册：${spec.id}")
        return Outcome.Ok(record)
    }

    /** UI 写接口：重新加载单个源。未初始化 → Err。 */
    suspend fun reloadSource(sourceId: String): Outcome<SourceRecord> {
        // Delegates to the store. Only the not-initialized case is handled here.
        val s = instance?.store ?: return Outcome.Err(ErrorCode.INVALID_REQUEST, "AppGraph not initialized")
        return s.reload(sourceId)
    }

    /** 仓库接口：未初始化时抛 [IllegalStateException]。 */
    val repository: MediaRepository
        get() = instance?.repository ?: throw IllegalStateException("AppGraph not initialized")

    /** 播放层接口：经 [HostPolicy] 与 [PinTable] 把关的 DataSource 工厂。未初始化 → null。 */
    fun dataSourceFactory(adapterId: String, headers: Map<String, String>): DataSource.Factory? =
        instance?.let { SecureDataSourceFactory(adapterId, it.hostPolicy, it.pins, headers) }

    /**
     * 海报图加载用的网络组件：与 [dataSourceFactory] 共用同一 [HostPolicy] 与同一 [PinTable]。
     * 未初始化 → null。
     */
    fun posterNetwork(): PosterNetwork? = instance?.let { PosterNetwork(it.hostPolicy, it.pins) }

    /** 海报加载所需的 [HostPolicy] 与 [PinTable]。 */
    class PosterNetwork(val hostPolicy: HostPolicy, val pins: PinTable)

    /** 授权候选：主机、端口及其解析到的 IP。 */
    data class GrantCandidate(
        val host: String,
        val port: Int,
        /** 该主机解析到的 IP：分类 + 是否已放行。 */
        val ips: List<GrantIp>,
        /** 未解析到 IP 时的诊断文案（如 "UnknownHostException:..."）；有 IP 时为 null。 */
        val error: String? = null,
    )
    /**
     * granted is true only when a confirmed grant matches host, port and ip exactly.
     */
    data class GrantIp(val ip: String, val kind: IpClass, val granted: Boolean)

    /**
     * 列出源的授权候选：allowedHosts 与 [PosterDenyWatch] 记录的主机，逐个解析 IP 并标注是否已放行。
     * 未初始化/无源 → 空。
     */
    suspend fun probeGrantCandidates(sourceId: String): List<GrantCandidate> {
        val inst = instance ?: return emptyList()
        /**
         * An unknown sourceId yields an empty list, the same as an uninitialized graph.
         */
        val rec = inst.store.records().firstOrNull { it.source.id == sourceId } ?: return emptyList()
        // 默认端口由 baseUrl 的 scheme 决定。
        val defaultPort = HostSyntax.defaultPort(if (rec.source.baseUrl.startsWith("https", ignoreCase = true)) "https" else "http")
        /**
         * Confirmed grants are fetched once and reused for every candidate IP.
         */
        val confirmed = inst.grants.confirmedOf(sourceId)
        /**
         * Declared allowedHosts are parsed with the scheme-based default port, and entries that
         * cannot be parsed are dropped.
         */
        val baseTargets = rec.source.allowedHosts.mapNotNull { HostSyntax.parseAllowEntry(it, defaultPort).valueOrNull() }.map { it.host to it.port }
        // 声明的主机在前，再补上海报加载被拦下的其它主机。
        val targets = baseTargets + PosterDenyWatch.hostsOf(sourceId).filterNot { baseTargets.contains(it) }
        return targets.map { (host, port) ->
            val t = HostSyntax.parseAllowEntry(if (port == defaultPort) host else "$host:$port", defaultPort).valueOrNull() ?: return@map null
            // A resolver exception is captured, not thrown, so one bad host does not abort the
            // whole probe.
            val dnsResult = runCatching { inst.resolver.resolve(t.host) }
            // Normalizing before distinct means that two spellings of the same address appear
            // once.
            val ips = dnsResult.getOrDefault(emptyList()).map { IpAddress.normalize(it) }.distinct() // IP 归一并去重
            // Formatted as the exception's simple class name, a colon, and its message or an empty
            // string.
            val dnsErr = dnsResult.exceptionOrNull()?.let { "${it.javaClass.simpleName}:${it.message ?: ""}" }
            GrantCandidate(
                host = t.host, port = t.port,
                ips = ips.map { GrantIp(ip = it, kind = IpClassifier.of(it), granted = confirmed.any { g -> g.host == t.host && g.port == t.port && g.ip == it }) },
                error = if (ips.isEmpty()) (dnsErr ?: "未解析到 IP") else null,
            )
        }.filterNotNull()
    }

    /** 逐个放行给定 IP，返回成功放行的个数。未初始化 → 0。 */
    fun grantResolvedIps(sourceId: String, host: String, port: Int, ips: List<String>): Int {
        val inst = instance ?: return 0
        var granted = 0
        // Only grant calls returning true are counted. Each call is stamped with its own current
        // time.
        for (ip in ips) if (inst.grants.grant(sourceId, host, ip, port, System.currentTimeMillis())) granted++
        return granted
    }

    fun revokeGrant(sourceId: String, host: String, port: Int, ip: String) {
        // Does nothing when not initialized.
        instance?.grants?.revoke(sourceId, host, port, ip)
    }
    fun revokeAllGrants(sourceId: String) { instance?.grants?.revokeAll(sourceId) }

    /** 已确认的授权（未初始化 → 空）。 */
    fun confirmedGrants(sourceId: String): List<NetworkGrant> = instance?.grants?.confirmedOf(sourceId) ?: emptyList()

    /** 待确认的授权（未初始化 → 空）。 */
    fun pendingGrants(sourceId: String): List<NetworkGrant> = instance?.grants?.pendingOf(sourceId) ?: emptyList()

    /** 放行单个 host/ip/port。未初始化 → false。 */
    fun grantPrivateAccess(adapterId: String, host: String, ip: String, port: Int): Boolean {
        val inst = instance ?: return false
        // Stamps the grant with the current wall-clock time. The result is whatever the grant
        // store reports.
        return inst.grants.grant(adapterId, host, ip, port, System.currentTimeMillis())
    }

    // ── 全局主机拦截清单 ────
    /** 当前拦截的主机清单（未初始化 → 空）。 */
    fun blockedHosts(): List<String> = instance?.blockList?.snapshot() ?: emptyList()

    /** 全局拦截某主机。未初始化 → no-op。 */
    fun blockHost(host: String) {
        // Does nothing when not initialized. Because hostPolicy holds this same blockList, the
        // block affects every later check.
        instance?.blockList?.block(host)
    }

    /** 全局解除拦截。未初始化 → no-op。 */
    fun unblockHost(host: String) {
        instance?.blockList?.unblock(host)
    }

    /** 释放：取消作用域 + 清钉，复位单例。 */
    @Synchronized
    fun close() {
        // Cancelling the scope stops background loads. Pins are cleared, and resetting instance
        // lets a later init rebuild the graph from scratch.
        instance?.scope?.cancel()
        instance?.pins?.clearAll()
        instance = null
    }
}
