/*
 * Holds the whole screen state in one StateFlow of UiState, and every action writes a copy of the
 * current value with a few fields changed. Sources, grants and media calls go through AppGraph.
 * Favorites, history and progress live in Room-backed stores, and a search index file lives in app
 * storage. Selecting a source clears the old lists, loads the first page and may start a
 * background index build. Paging and search merge results by VideoKey, and each fetched page is
 * added to the index on the IO dispatcher. Playback commands go out through a separate shared
 * flow.
 */
package app.giraffe8913.mediasource.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.giraffe8913.mediasource.app.AppGraph
import app.giraffe8913.mediasource.data.FavoriteItem
import app.giraffe8913.mediasource.data.FavoriteStore
import app.giraffe8913.mediasource.data.HistoryStore
import app.giraffe8913.mediasource.data.MediaDatabase
import app.giraffe8913.mediasource.data.MediaRules
import app.giraffe8913.mediasource.data.Pinyin
import app.giraffe8913.mediasource.data.ProgressItem
import app.giraffe8913.mediasource.data.ProgressStore
import app.giraffe8913.mediasource.data.RoomFavoriteStore
import app.giraffe8913.mediasource.data.RoomHistoryStore
import app.giraffe8913.mediasource.data.RoomProgressStore
import app.giraffe8913.mediasource.data.SearchIndex
import app.giraffe8913.mediasource.model.Category
import app.giraffe8913.mediasource.model.ErrorCode
import app.giraffe8913.mediasource.model.Outcome
import app.giraffe8913.mediasource.model.Page
import app.giraffe8913.mediasource.model.PageRequest
import app.giraffe8913.mediasource.model.Video
import app.giraffe8913.mediasource.model.VideoKey
import app.giraffe8913.mediasource.security.IpClass
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val db = MediaDatabase.get(application)
    private val favorites: FavoriteStore = RoomFavoriteStore(db.favorites())
    internal val history: HistoryStore = RoomHistoryStore(db.history())
    internal val progress: ProgressStore = RoomProgressStore(db.progress())
    /**
     * Internal so that the top-level task functions, which receive this view model, can read and
     * update the same state.
     */
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Backed by search_index.json in filesDir; it is loaded in init and written only at the end of
     * buildIndexIfNeeded.
     */
    private val searchIndex = SearchIndex(File(application.filesDir, "search_index.json"))

    /**
     * Stops buildIndexIfNeeded from starting a second crawl while one is still running.
     */
    @Volatile private var indexBuilding = false

    /** The first-page request in flight, cancelled when another one starts. */
    private var firstPageJob: Job? = null

    /** Completed once the saved index has loaded (or failed to). */
    private val indexLoaded = Job()

    /**
     * One extra buffer slot lets a command be emitted without suspending while the collector is
     * busy; with no replay, commands emitted while nobody collects are not kept.
     */
    internal val _playback = MutableSharedFlow<PlaybackCommand>(extraBufferCapacity = 1)
    val playback: SharedFlow<PlaybackCommand> = _playback.asSharedFlow()

    init {
        // Runs before the index load below, so a source can be selected and its first page
        // requested before the index is ready.
        refreshSources()
        // Pinyin data and the saved index load on IO; any failure is swallowed and leaves the
        // index as it is.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                Pinyin.ensureLoaded(getApplication())
                searchIndex.load()
            }
            indexLoaded.complete()
        }
        // These two collectors mirror the favorites and history stores into state for as long as
        // the view model lives.
        viewModelScope.launch { favorites.favorites.collect { items -> _state.value = _state.value.copy(favorites = items) } }
        viewModelScope.launch { history.history.collect { items -> _state.value = _state.value.copy(history = items) } }
        // The adapters' first load may finish after the read above: refresh on every load state.
        AppGraph.loadStates?.let { states -> viewModelScope.launch { states.collect { refreshSources() } } }
    }

    /** Rescans every spec file, then refreshes the source list. */
    fun reloadAdapters() {
        viewModelScope.launch {
            AppGraph.rescanAdapters()
            refreshSources()
        }
    }

    /**
     * Keeps the current selection if it is still listed and enabled, or else falls back to the
     * first enabled source. For example, if "a" is selected but now disabled and entries are
     * [a(off), b(on)], then b becomes selected and selectSource(b) runs.
     */
    fun refreshSources() {
        val entries = AppGraph.sources
        val current = _state.value
        val preferred = current.selectedSourceId?.takeIf { sid -> entries.any { it.source.id == sid && it.enabled } }
        val selected = preferred ?: entries.firstOrNull { it.enabled }?.source?.id
        _state.value = current.copy(
            sources = entries,
            issues = AppGraph.issues,
            adapterState = AppGraph.loadState,
            selectedSourceId = selected
        )
        // selectSource runs only when the selection actually changed, so a plain refresh does not
        // reload the lists.
        if (selected != null && selected != current.selectedSourceId) selectSource(selected)
    }

    /** 选源：清空旧展示（含分类），再分页首刷 + 构建索引。 */
    fun selectSource(sourceId: String) {
        // An unknown id is ignored without any message.
        val entry = _state.value.sources.firstOrNull { it.source.id == sourceId } ?: return
        if (!entry.enabled) {
            _state.value = _state.value.copy(message = "该源已禁用：${entry.source.name}")
            return
        }
        // Clearing categories makes ensureCategories fetch them again for the new source. A null
        // nextPage blocks loadMore until the first page arrives.
        _state.value = _state.value.copy(selectedSourceId = sourceId, categories = emptyList(), selectedCategoryId = null, items = emptyList(), nextPage = null, error = null)
        // Must follow the state write above, because loadHome reads selectedSourceId from state.
        loadHome()
        buildIndexIfNeeded(sourceId)
        viewModelScope.launch { selectSourceById(sourceId) }
    }

    fun deleteSource(sourceId: String) {
        val removed = AppGraph.deleteSource(sourceId)
        if (!removed) {
            _state.value = _state.value.copy(message = "删除失败：源不存在")
            return
        }
        refreshSources()
        if (_state.value.selectedSourceId == sourceId) {
            val next = AppGraph.sources.firstOrNull { it.enabled }?.source?.id
            _state.value = _state.value.copy(selectedSourceId = next, items = emptyList())
            if (next != null) selectSource(next)
        }
        // Written last, so it replaces any message set while the list was refreshed and
        // reselected.
        _state.value = _state.value.copy(message = "已删除该源")
    }

    fun importAdapter(json: String, onResult: (String?) -> Unit) {
        // The outcome is reported through onResult, not through state.
        viewModelScope.launch { ImportAdapterJob(this@AppViewModel, json, onResult).run() }
    }
    fun setSourceEnabled(sourceId: String, enabled: Boolean) {
        AppGraph.setSourceEnabled(sourceId, enabled)
        refreshSources()
        if (!enabled && _state.value.selectedSourceId == sourceId) {
            val next = AppGraph.sources.firstOrNull { it.enabled }?.source?.id
            _state.value = _state.value.copy(selectedSourceId = next, items = emptyList())
            if (next != null) selectSource(next)
        }
    }

    fun openGrantDialog(sourceId: String) {
        val state = _state.value
        val source = state.sources.firstOrNull { it.source.id == sourceId } ?: return
        // The dialog opens at once, showing the stored confirmed and pending grants, while the
        // probe for candidates runs separately.
        _state.value = state.copy(grantDialog = GrantDialogUi(
            sourceId = sourceId,
            sourceName = source.source.name,
            probing = true,
            confirmed = AppGraph.confirmedGrants(sourceId),
            pending = AppGraph.pendingGrants(sourceId)
        ))
        viewModelScope.launch {
            val result = runCatching { AppGraph.probeGrantCandidates(sourceId) }
            // Uses grantDialog?.copy, so if the dialog was closed before the probe returns, the
            // late result leaves it closed. A thrown probe gives an empty candidate list and an
            // error naming the exception class.
            _state.value = _state.value.copy(grantDialog = _state.value.grantDialog?.copy(
                probing = false,
                candidates = result.getOrDefault(emptyList()),
                error = result.exceptionOrNull()?.let { "解析失败：${it.javaClass.simpleName}" }
            ))
        }
    }

    fun confirmGrantIps(host: String, port: Int, ips: List<String>) {
        val dialog = _state.value.grantDialog ?: return
        val granted = AppGraph.grantResolvedIps(dialog.sourceId, host, port, ips)
        // The dialog closes whether or not any IP was granted.
        _state.value = _state.value.copy(message = if (granted > 0) "已授权 $granted 个 IP（$host:$port）" else "授权失败：IP 非法或端口越界", grantDialog = null)
        refreshSources()
    }

    fun confirmAllListedIps() {
        val dialog = _state.value.grantDialog ?: return
        // Picks every IP not yet granted whose class is not PUBLIC, as host to (port to ip);
        // public addresses are never included in this bulk grant.
        val unique = dialog.candidates
            .flatMap { candidate -> candidate.ips.filter { !it.granted && it.kind != IpClass.PUBLIC }.map { candidate.host to (candidate.port to it.ip) } }
        // With nothing to grant, the dialog simply closes and no message is shown.
        if (unique.isEmpty()) {
            _state.value = _state.value.copy(grantDialog = null)
            return
        }
        // 按 host、端口分组批量授权
        var total = 0
        // For example, hostA:80 with x and y plus hostA:443 with z makes two grant calls, and
        // total is the sum of the counts they return.
        unique.groupBy { it.first }.forEach { (host, hits) ->
            hits.groupBy { it.second.first }.forEach { (port, portHits) ->
                total += AppGraph.grantResolvedIps(dialog.sourceId, host, port, portHits.map { it.second.second })
            }
        }
        _state.value = _state.value.copy(message = "已授权 $total 个 IP", grantDialog = null)
        refreshSources()
    }

    fun revokeGrant(host: String, port: Int, ip: String) {
        val dialog = _state.value.grantDialog ?: return
        AppGraph.revokeGrant(dialog.sourceId, host, port, ip)
        // Reopening the dialog reads the grants again and probes again, which refreshes what it
        // shows.
        openGrantDialog(dialog.sourceId)
    }

    fun revokeAllGrants(sourceId: String) {
        AppGraph.revokeAllGrants(sourceId)
        openGrantDialog(sourceId)
    }

    fun closeGrantDialog() { _state.value = _state.value.copy(grantDialog = null) }

    /** 重载指定源。 */
    fun reloadSource(sourceId: String) {
        viewModelScope.launch { reloadSourceById(sourceId) }
    }

    /**
     * With no category selected, the home list is the merged page 1 of several category lists.
     */
    fun loadHome() {
        val sourceId = _state.value.selectedSourceId ?: return
        val categoryId = _state.value.selectedCategoryId
        if (categoryId == null) fetchFirstPage { loadAggregate(sourceId, page = 1) }
        else fetchFirstPage { loadHome(sourceId, categoryId) }
    }

    /**
     * Null returns to the merged list from several categories.
     */
    fun selectCategory(categoryId: String?) {
        _state.value = _state.value.copy(selectedCategoryId = categoryId)
        loadCategoryFirstPage()
    }

    private fun loadCategoryFirstPage() {
        val sourceId = _state.value.selectedSourceId ?: return
        val categoryId = _state.value.selectedCategoryId
        if (categoryId == null) fetchFirstPage { loadAggregate(sourceId, page = 1) }
        else fetchFirstPage { loadCategoryFirstPage(sourceId, categoryId) }
    }

    /**
     * Builds one merged page from several category lists requested in parallel. If no categories
     * can be had, it falls back to a single home request.
     */
    private suspend fun loadAggregate(sourceId: String, page: Int): Outcome<Page<Video>> {
        val categories = ensureCategories(sourceId)
        if (categories.isEmpty()) return AppGraph.repository.home(sourceId, if (page > 1) PageRequest.ByPage(page) else firstPageOf(sourceId))
        // Drops categories with that id or whose name contains 直播, and keeps at most the first
        // six.
        val targets = categories.filterNot { it.id == "58" || it.name.contains("直播") }.take(6)
        val merged = LinkedHashMap<VideoKey, Video>()
        var anyNext = false
        var firstError: Outcome.Err? = null
        // coroutineScope waits for every request. Results come back in the order of targets, so
        // merging is deterministic.
        val results = coroutineScope {
            targets.map { category ->
                async { AppGraph.repository.list(sourceId, category.id, PageRequest.ByPage(page)) }
            }.awaitAll()
        }
        for (outcome in results) {
            when (outcome) {
                is Outcome.Ok -> {
                    // For a repeated key, the later value replaces the earlier one in the
                    // LinkedHashMap but keeps its first position.
                    outcome.value.items.forEach { merged[it.key] = it }
                    // A next page exists if any category has one. For example, on page 1, if A has
                    // a next page and B does not, the result asks for ByPage(2).
                    if (outcome.value.next != null) anyNext = true
                }
                is Outcome.Err -> if (firstError == null) firstError = outcome
            }
        }
        // Errors are reported only when nothing merged, and then only the first one. With no error
        // and no items, it returns EMPTY_RESULT.
        if (merged.isEmpty()) return firstError ?: Outcome.Err(ErrorCode.EMPTY_RESULT, "LIST_EMPTY")
        return Outcome.Ok(Page(merged.values.toList(), if (anyNext) PageRequest.ByPage(page + 1) else null, page))
    }

    /**
     * Categories are cached in state until selectSource clears them. A failed fetch is not cached,
     * so the next call tries again.
     */
    private suspend fun ensureCategories(sourceId: String): List<Category> {
        val cached = _state.value.categories
        if (cached.isNotEmpty()) return cached
        val res = AppGraph.repository.categories(sourceId)
        if (res is Outcome.Ok) { _state.value = _state.value.copy(categories = res.value); return res.value }
        return emptyList()
    }

    /**
     * Stores the raw text but looks up the trimmed text. Only the local index is queried, up to 8
     * suggestions and 60 videos, and index errors count as no hits.
     */
    fun updateQuery(query: String) {
        val trimmed = query.trim()
        if (trimmed.isEmpty()) {
            _state.value = _state.value.copy(query = query, searchItems = emptyList(), searchError = null, suggestions = emptyList())
            return
        }
        val sugg = runCatching { searchIndex.suggestions(trimmed, 8) }.getOrDefault(emptyList())
        val local = runCatching { searchIndex.toVideos(trimmed, 60) }.getOrDefault(emptyList())
        _state.value = _state.value.copy(query = query, searchItems = local, searchError = null, suggestions = sugg)
    }

    fun searchSuggestion(title: String) {
        _state.value = _state.value.copy(query = title, suggestions = emptyList())
        // Picking a suggestion replaces the query and then runs the remote search.
        search()
    }

    fun search() {
        val keyword = _state.value.query.trim()
        if (keyword.isEmpty()) return
        val sourceId = _state.value.selectedSourceId ?: return
        // Local index hits are shown at once, before the remote search is made.
        val local = runCatching { searchIndex.toVideos(keyword, 60) }.getOrDefault(emptyList())
        _state.value = _state.value.copy(searchItems = local, searchNextPage = null, searchError = null, suggestions = emptyList())
        viewModelScope.launch {
            _state.value = _state.value.copy(searchLoading = true)
            when (val result = AppGraph.repository.search(sourceId, keyword, firstPageOf(sourceId))) {
                is Outcome.Ok -> {
                    // Local hits come first and remote items are added after them. A remote item
                    // with the same key replaces the local value but keeps its position.
                    val merged = LinkedHashMap<VideoKey, Video>()
                    local.forEach { merged[it.key] = it }
                    result.value.items.forEach { merged[it.key] = it }
                    indexItems(sourceId, result.value.items)
                    _state.value = _state.value.copy(searchItems = merged.values.toList(), searchNextPage = result.value.next, searchLoading = false, searchError = null)
                }
                is Outcome.Err -> _state.value = _state.value.copy(searchLoading = false, searchError = if (local.isEmpty()) describe(result) else null)
            }
        }
    }

    private fun indexItems(sourceId: String?, videos: List<Video>) {
        // Does nothing without a source or items. Writes run on IO and their failures are ignored.
        if (sourceId == null || videos.isEmpty()) return
        viewModelScope.launch(Dispatchers.IO) { runCatching { searchIndex.addAll(sourceId, videos) } }
    }

    /**
     * Crawls only when the index is empty and no crawl is running.
     */
    private fun buildIndexIfNeeded(sourceId: String) {
        if (indexBuilding) return
        val existing = runCatching { searchIndex.size() }.getOrDefault(0)
        if (existing > 0) return
        indexBuilding = true
        viewModelScope.launch(Dispatchers.IO) {
            // The saved index may still be loading: crawl only if it is empty once loaded.
            indexLoaded.join()
            if (runCatching { searchIndex.size() }.getOrDefault(0) > 0) { indexBuilding = false; return@launch }
            runCatching {
                Pinyin.ensureLoaded(getApplication())
                val cats = (AppGraph.repository.categories(sourceId) as? Outcome.Ok)?.value.orEmpty()
                val targets = cats.filterNot { it.id == "58" || it.name.contains("直播") }.take(6)
                // Each category is read from page 1 until a request fails or there is no next
                // page, with at most three pages each. After page 3, page becomes 4 and the loop
                // stops, so this makes at most 18 list calls.
                for (cat in targets) {
                    var page = 1
                    while (true) {
                        val r = AppGraph.repository.list(sourceId, cat.id, PageRequest.ByPage(page)) as? Outcome.Ok ?: break
                        searchIndex.addAll(sourceId, r.value.items)
                        if (r.value.next == null) break
                        page++
                        if (page >= 4) break
                    }
                }
                // Saved once at the end. A thrown exception anywhere above skips the rest and the
                // save, but the flag below is still cleared.
                searchIndex.save()
            }
            indexBuilding = false
            // State is read and written on the main thread, like every other update.
            withContext(Dispatchers.Main) {
                val q = _state.value.query.trim()
                // If the user typed a query that has no results yet, the new index is used to fill the
                // results.
                if (q.isNotEmpty() && _state.value.searchItems.isEmpty()) {
                    val local = runCatching { searchIndex.toVideos(q, 60) }.getOrDefault(emptyList())
                    if (local.isNotEmpty()) _state.value = _state.value.copy(searchItems = local, searchError = null)
                }
            }
        }
    }

    /**
     * Replaces items entirely on success and clears them on error. This differs from loadMore,
     * which appends.
     */
    private fun fetchFirstPage(block: suspend () -> Outcome<Page<Video>>) {
        // A newer first page replaces a pending one, so a late answer can't overwrite it.
        firstPageJob?.cancel()
        val sourceId = _state.value.selectedSourceId
        firstPageJob = viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            when (val result = block()) {
                is Outcome.Ok -> {
                    indexItems(sourceId, result.value.items)
                    _state.value = _state.value.copy(items = result.value.items, nextPage = result.value.next, loading = false, error = null)
                }
                is Outcome.Err -> _state.value = _state.value.copy(items = emptyList(), nextPage = null, loading = false, error = describe(result))
            }
        }
    }

    fun loadMore() {
        val next = _state.value.nextPage ?: return
        val sourceId = _state.value.selectedSourceId ?: return
        // The shared loading flag also stops loadMore from running during a first-page load.
        if (_state.value.loading) return
        val categoryId = _state.value.selectedCategoryId
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true)
            val result = if (categoryId == null) {
                // Aggregate mode pages through loadAggregate. Any other request kind comes from
                // the home fallback and goes back to home.
                if (next is PageRequest.ByPage) loadAggregate(sourceId, next.page) else AppGraph.repository.home(sourceId, next)
            } else AppGraph.repository.list(sourceId, categoryId, next)
            when (result) {
                is Outcome.Ok -> {
                    indexItems(sourceId, result.value.items)
                    val seen = _state.value.items.map { it.key }.toHashSet()
                    // Only keys not already shown are appended. On error the existing items stay.
                    val appended = result.value.items.filterNot { it.key in seen }
                    _state.value = _state.value.copy(items = _state.value.items + appended, nextPage = result.value.next, loading = false)
                }
                is Outcome.Err -> _state.value = _state.value.copy(loading = false, error = describe(result))
            }
        }
    }

    fun openDetail(video: Video) {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            when (val result = AppGraph.repository.openDetail(video.key)) {
                is Outcome.Ok -> {
                    val snapshot = result.value
                    val saved = progress.get(snapshot.videoKey.toString())
                    _state.value = _state.value.copy(loading = false, detail = DetailUi(snapshot, saved?.lineIndex ?: 0, saved?.episodeIndex ?: 1, MediaRules.resumePosition(saved)))
                }
                is Outcome.Err -> _state.value = _state.value.copy(loading = false, error = describe(result))
            }
        }
    }

    fun openDetailByRecord(sourceId: String, videoKey: String, title: String, cover: String?) {
        // Takes the text after the first colon, so "abc:xyz:1" gives "xyz:1". With no colon or a
        // blank remainder, nothing happens. The key is rebuilt with the given sourceId.
        val remote = videoKey.substringAfter(':', "")
        if (remote.isNotBlank()) {
            val key = VideoKey.of(sourceId, remote)
            if (key is Outcome.Ok) openDetail(Video(key.value, title, cover))
            else if (key is Outcome.Err) _state.value = _state.value.copy(message = describe(key))
        }
    }

    fun selectLine(lineIndex: Int) {
        val detail = _state.value.detail ?: return
        // Changing the line resets to episode 1 at position 0.
        _state.value = _state.value.copy(detail = detail.copy(selectedLine = lineIndex, selectedEpisode = 1, resumableMs = 0L))
    }

    fun play(episodeIndex: Int) {
        val detail = _state.value.detail ?: return
        // The task receives the detail as it is now; later changes to the detail do not reach it.
        viewModelScope.launch { playEpisode(detail, episodeIndex) }
    }

    fun closeDetail() {
        val detail = _state.value.detail ?: return
        // The snapshot is released before the detail is dropped; onCleared does the same for a
        // detail still open.
        AppGraph.repository.release(detail.snapshot)
        _state.value = _state.value.copy(detail = null)
    }

    /**
     * Reads the mirrored list, so a toggle shows here only after the store's flow emits.
     */
    fun isFavorite(videoKey: String): Boolean = _state.value.favorites.any { it.videoKey == videoKey }

    fun toggleFavorite(video: Video) {
        val sourceId = video.key.sourceId
        viewModelScope.launch {
            // toggle returns whether the item is a favorite afterward, and that value picks the
            // message.
            val nowFav = favorites.toggle(FavoriteItem(video.key.toString(), sourceId, video.title, video.cover, System.currentTimeMillis()))
            _state.value = _state.value.copy(message = if (nowFav) "已收藏" else "已取消收藏")
        }
    }

    fun clearMessage() { _state.value = _state.value.copy(message = null) }
    fun saveProgress(progressItem: ProgressItem) { viewModelScope.launch { progress.put(progressItem) } }

    /**
     * Formats the error as "CODE: message".
     */
    internal fun describe(err: Outcome.Err): String = "${err.code}: ${err.message}"

    override fun onCleared() {
        super.onCleared()
        _state.value.detail?.let { AppGraph.repository.release(it.snapshot) }
    }
}
