/*
 * Loads adapter specs from every spec source, parses and validates each one, and builds a DSX or
 * JSON adapter per valid spec in a registry keyed by source id. A full load builds a fresh map
 * without the lock, then swaps it in under the lock and reports progress through a state flow.
 * Enabled flags come from overrides seeded from the enabled-state store, falling back to a default
 * per origin and engine. A separate deleted set hides ids from records and lookups. reload
 * re-reads one registered file in place.
 */
package app.giraffe8913.mediasource.repo

import app.giraffe8913.mediasource.adapter.SourceAdapter
import app.giraffe8913.mediasource.adapter.dsx.DsxAdapter
import app.giraffe8913.mediasource.adapter.json.AdapterSpec
import app.giraffe8913.mediasource.adapter.json.JsonAdapter
import app.giraffe8913.mediasource.adapter.json.SpecLevel
import app.giraffe8913.mediasource.adapter.json.SpecParser
import app.giraffe8913.mediasource.adapter.json.SpecValidator
import app.giraffe8913.mediasource.adapter.json.hasErrors
import app.giraffe8913.mediasource.model.ErrorCode
import app.giraffe8913.mediasource.model.Outcome
import app.giraffe8913.mediasource.model.SourceRecord
import app.giraffe8913.mediasource.net.HttpConfig
import app.giraffe8913.mediasource.net.HttpTransport

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AdapterStore(
    private val specs: List<SpecSource>,
    private val transportFor: (String) -> HttpTransport,
    private val config: HttpConfig = HttpConfig.DEFAULT,
    private val clock: () -> Long = System::currentTimeMillis,
    private val enabledState: EnabledStateStore = InMemoryEnabledStateStore(),
) : AdapterLookup {

    /**
     * Guards registry, issueList, loadedAtMillis and job; every read and write of these goes
     * through synchronized(lock).
     */
    private val lock = Any()

    /**
     * Filled in the order loadAll processes files; when a later file replaces an id, the map keeps
     * that id's first position.
     */
    private val registry = LinkedHashMap<String, Registration>()

    private val issueList = mutableListOf<SourceIssue>()

    /**
     * Seeded once from the persisted snapshot; an id with no entry falls back to defaultEnabled.
     */
    private val overrides = ConcurrentHashMap<String, Boolean>(enabledState.snapshot())

    /**
     * A concurrent set, so isDeleted and undelete can touch it without the lock.
     */
    private val deleted: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Zero until the first load or reload finishes; every record carries this one shared
     * timestamp.
     */
    private var loadedAtMillis = 0L

    private val _state = MutableStateFlow<AdapterLoadState>(AdapterLoadState.Idle)

    val state: StateFlow<AdapterLoadState> = _state

    /**
     * Cleared only when the load ends with an error or cancellation, so after a successful load
     * startInitialLoad keeps returning the same job.
     */
    private var job: Job? = null

    /**
     * Records are rebuilt on every call; the enabled flag uses the override first, then the
     * default, and the error field is always null.
     */
    override fun records(): List<SourceRecord> = synchronized(lock) {
        registry.values.asSequence().filter { it.sourceId !in deleted }.map { registration ->
            SourceRecord(
                registration.adapter.source,
                registration.file.name,
                overrides[registration.sourceId] ?: defaultEnabled(registration),
                loadedAtMillis,
                null,
                registration.warnings,
            )
        }.toList()
    }

    // Bundled JSON specs start disabled; user files and other engines start enabled.
    private fun defaultEnabled(registration: Registration): Boolean =
        registration.file.origin == SpecOrigin.FILES || registration.spec.engine != "json"

    fun issues(): List<SourceIssue> = synchronized(lock) { issueList.toList() }

    /**
     * Returns null for deleted, unknown or disabled ids, so callers only receive adapters that are
     * live.
     */
    override fun adapterOf(sourceId: String): SourceAdapter? = synchronized(lock) {
        if (sourceId in deleted) return@synchronized null
        val registration = registry[sourceId] ?: return@synchronized null
        if (!isEnabledLocked(sourceId)) null else registration.adapter
    }

    fun specOf(sourceId: String): AdapterSpec? = synchronized(lock) { registry[sourceId]?.spec }

    fun originOf(sourceId: String): SpecOrigin? = synchronized(lock) {
        registry[sourceId]?.file?.origin
    }

    fun fileNameOf(sourceId: String): String? = synchronized(lock) {
        registry[sourceId]?.file?.name
    }

    fun contains(sourceId: String): Boolean = synchronized(lock) { sourceId in registry }

    fun isEnabled(sourceId: String): Boolean = synchronized(lock) { isEnabledLocked(sourceId) }

    private fun isEnabledLocked(sourceId: String): Boolean {
        val registration = registry[sourceId] ?: return false
        return overrides[sourceId] ?: defaultEnabled(registration)
    }

    /**
     * Unknown ids are rejected without persisting; the in-memory override and the persisted value
     * are written together inside the lock.
     */
    fun setEnabled(sourceId: String, enabled: Boolean): Boolean {
        synchronized(lock) {
            if (sourceId !in registry) return false
            overrides[sourceId] = enabled
            enabledState.persist(sourceId, enabled)
        }
        return true
    }

    /**
     * Skips the registration check and does not persist again, so flags for ids that are not
     * loaded yet take effect once those ids appear.
     */
    fun applyEnabledOverrides(persisted: Map<String, Boolean>) {
        if (persisted.isEmpty()) return
        synchronized(lock) {
            persisted.forEach { (id, enabled) -> overrides[id] = enabled }
        }
    }

    /**
     * The registry entry goes now, and a later full load can register the id again; the deleted
     * mark keeps it out of records() and adapterOf() even then.
     */
    fun markDeleted(sourceId: String): Boolean {
        synchronized(lock) {
            if (sourceId !in registry) return false
            deleted += sourceId
            registry.remove(sourceId)
        }
        return true
    }

    /**
     * Unlike markDeleted, this accepts ids that are not registered, so stored deletions can be
     * applied before the first load.
     */
    fun applyDeleted(ids: Collection<String>) {
        if (ids.isEmpty()) return
        deleted += ids
        synchronized(lock) {
            for (id in ids) {
                registry.remove(id)
            }
        }
    }

    /**
     * Only clears the mark; the source shows again once a load registers its file.
     */
    fun undelete(sourceId: String) {
        deleted -= sourceId
    }

    fun isDeleted(sourceId: String): Boolean = sourceId in deleted

    suspend fun rescan() {
        loadAll()
    }

    /**
     * While a job is held, that same job is returned. An inactive scope gets an already-cancelled
     * job and leaves the state at Idle. The lazy start lets the completion handler and job field
     * be set before runLoad runs, so even a failure at once still matches job === launched.
     */
    fun startInitialLoad(scope: CoroutineScope): Job = synchronized(lock) {
        job?.let { return@synchronized it }
        if (!scope.isActive) {
            _state.value = AdapterLoadState.Idle
            return@synchronized Job().also { it.cancel() }
        }
        _state.value = AdapterLoadState.Loading
        val launched = scope.launch(start = CoroutineStart.LAZY) {
            runLoad()
        }
        // Acts only on abnormal ends: it frees the job slot so a later call can retry, then maps
        // cancellation to Idle and any other cause to Failed.
        launched.invokeOnCompletion { cause ->
            if (cause == null) return@invokeOnCompletion
            synchronized(lock) {
                if (job === launched) {
                    job = null
                }
            }
            _state.value = if (cause is CancellationException) {
                AdapterLoadState.Idle
            } else {
                AdapterLoadState.Failed(cause.message ?: cause.javaClass.simpleName)
            }
        }
        job = launched
        launched.start()
        launched
    }

    /**
     * Cancellation is rethrown so the coroutine ends as cancelled; other exceptions become a
     * Failed state and free the job slot while the coroutine completes normally.
     */
    private suspend fun runLoad() {
        try {
            loadAll()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.value = AdapterLoadState.Failed(e.message ?: e.javaClass.simpleName)
            synchronized(lock) {
                job = null
            }
        }
    }

    /**
     * Example: a.json and b.json from the same origin both declare id x, so b.json sorts later,
     * replaces a.json, and a DUPLICATE_ID_SUPERSEDED issue is filed against a.json.
     */
    private suspend fun loadAll() {
        // Later entries win on duplicate ids, so order by origin and then by file name.
        val entries = specs.flatMap { source ->
            currentCoroutineContext().ensureActive()
            source.list().map { it to source }
        }
            .sortedWith(compareBy<Pair<SpecFile, SpecSource>> { it.first.origin.ordinal }.thenBy { it.first.name })
        // Keyed by origin and file name, so a file that now fails keeps the registration its last
        // good read produced.
        val previousByFile = synchronized(lock) {
            registry.values.associateBy { it.file.origin to it.file.name }
        }
        val fresh = LinkedHashMap<String, Registration>()
        val issues = mutableListOf<SourceIssue>()
        var failed = 0
        for ((file, source) in entries) {
            currentCoroutineContext().ensureActive()
            val text = source.read(file)
            currentCoroutineContext().ensureActive()
            if (text == null) {
                failed++
                issues += SourceIssue(file.name, file.origin, null, "FILE_UNREADABLE", "文件无法读取或不是合法 UTF-8")
                // Keep the last good registration of a file that now fails.
                previousByFile[file.origin to file.name]?.let { fresh.putIfAbsent(it.sourceId, it) }
                continue
            }
            val parsed = SpecParser.parse(text)
            val spec = parsed.spec
            // The issue takes the first parse error's code and path, or a generic JSON_INVALID;
            // the id is attached only when it is not blank.
            if (spec == null || parsed.errors.hasErrors()) {
                failed++
                val first = parsed.errors.firstOrNull()
                issues += SourceIssue(
                    file.name, file.origin, spec?.id?.takeIf { it.isNotBlank() },
                    first?.code ?: "JSON_INVALID", first?.let { "${it.path}: ${it.message}" } ?: "JSON 解析失败",
                )
                previousByFile[file.origin to file.name]?.let { fresh.putIfAbsent(it.sourceId, it) }
                continue
            }
            val validation = SpecValidator.validate(spec)
            // Only ERROR-level entries fail the file; WARN entries are kept as warnings on the
            // registration.
            if (validation.hasErrors()) {
                failed++
                val first = validation.first { it.level == SpecLevel.ERROR }
                issues += SourceIssue(file.name, file.origin, spec.id, "SPEC_INVALID", "${first.path}: ${first.message}")
                previousByFile[file.origin to file.name]?.let { fresh.putIfAbsent(it.sourceId, it) }
                continue
            }
            // The earlier file holding this id is recorded as superseded, naming the file that
            // replaced it.
            fresh[spec.id]?.let { loser ->
                issues += SourceIssue(
                    loser.file.name,
                    loser.file.origin,
                    loser.sourceId,
                    "DUPLICATE_ID_SUPERSEDED",
                    "同一 adapterId 被 ${file.name} 覆盖",
                    file.name,
                )
            }
            // Warnings are stored as code@path: message strings.
            fresh[spec.id] = Registration(
                sourceId = spec.id,
                spec = spec,
                adapter = buildAdapter(spec),
                file = file,
                warnings = validation
                    .filter { it.level == SpecLevel.WARN }
                    .map { "${it.code}@${it.path}: ${it.message}" },
            )
        }
        // A cancellation here leaves the previous registry and issues untouched.
        currentCoroutineContext().ensureActive()
        // Registry, issues and timestamp change together, so readers never see a half-applied
        // load.
        val loadedAt = synchronized(lock) {
            registry.clear()
            registry.putAll(fresh)
            issueList.clear()
            issueList += issues
            loadedAtMillis = clock()
            loadedAtMillis
        }
        // The total counts every listed file, and failed counts unreadable, unparsable or invalid
        // ones, even those that kept an older registration.
        _state.value = AdapterLoadState.Done(loadedAt, entries.size, failed)
    }

    /**
     * Unlike loadAll, a failure here leaves the current registration in place and returns an
     * error. The id must not change because the registry is keyed by it.
     */
    suspend fun reload(sourceId: String): Outcome<SourceRecord> {
        val registration = synchronized(lock) { registry[sourceId] }
            ?: return Outcome.Err(ErrorCode.INVALID_REQUEST, "SOURCE_NOT_FOUND: $sourceId")
        // Lists each source until one contains this exact file; a file no longer listed gives
        // FILE_MISSING.
        val source = specs.firstOrNull { source -> source.list().any { it == registration.file } }
            ?: return Outcome.Err(ErrorCode.INVALID_REQUEST, "FILE_MISSING: ${registration.file.name}")
        val text = source.read(registration.file)
            ?: return Outcome.Err(ErrorCode.INVALID_REQUEST, "FILE_UNREADABLE: ${registration.file.name}")
        val parsed = SpecParser.parse(text)
        val spec = parsed.spec
        if (spec == null || parsed.errors.hasErrors()) {
            return Outcome.Err(ErrorCode.PARSE_ERROR, "JSON_INVALID: ${registration.file.name}")
        }
        if (spec.id != sourceId) return Outcome.Err(ErrorCode.PARSE_ERROR, "ID_CHANGED: $sourceId -> ${spec.id}")
        if (SpecValidator.validate(spec).hasErrors()) {
            return Outcome.Err(ErrorCode.INVALID_REQUEST, "SPEC_INVALID: ${registration.file.name}")
        }
        synchronized(lock) {
            registry[sourceId] = Registration(
                sourceId = sourceId,
                spec = spec,
                adapter = buildAdapter(spec),
                file = registration.file,
                warnings = SpecValidator.validate(spec).filter { it.level == SpecLevel.WARN }
                    .map { "${it.code}@${it.path}: ${it.message}" },
            )
            loadedAtMillis = clock()
        }
        // The issue list is left as the last full load set it. A deleted id has no record.
        return records().firstOrNull { it.source.id == sourceId }?.let { Outcome.Ok(it) }
            ?: Outcome.Err(ErrorCode.INVALID_REQUEST, "SOURCE_NOT_FOUND: $sourceId")
    }

    /**
     * Engine "dsx" gets DsxAdapter and any other value gets JsonAdapter; each adapter receives a
     * transport built for its own id.
     */
    private fun buildAdapter(spec: AdapterSpec): SourceAdapter =
        if (spec.engine == "dsx") DsxAdapter(spec, transportFor(spec.id), config)
        else JsonAdapter(spec, transportFor(spec.id), config)
}
