package app.giraffe8913.mediasource.repo

import app.giraffe8913.mediasource.adapter.SourceAdapter
import app.giraffe8913.mediasource.model.Category
import app.giraffe8913.mediasource.model.Outcome
import app.giraffe8913.mediasource.model.Page
import app.giraffe8913.mediasource.model.PageRequest
import app.giraffe8913.mediasource.model.PlaySource
import app.giraffe8913.mediasource.model.SourceRecord
import app.giraffe8913.mediasource.model.Video
import app.giraffe8913.mediasource.model.VideoKey

/**
 * MediaRepository：聚合各源的分类、首页、搜索、列表、详情与播放。
 */
interface MediaRepository {

    /** 列出当前注册源。 */
    fun sources(): List<SourceRecord>

    /** 取指定源的 adapter。 */
    fun adapterOf(sourceId: String): SourceAdapter?

    /** 列出分类。 */
    suspend fun categories(sourceId: String): Outcome<List<Category>>

    /** 首页。 */
    suspend fun home(sourceId: String, req: PageRequest): Outcome<Page<Video>>

    /** 搜索。 */
    suspend fun search(sourceId: String, keyword: String, req: PageRequest): Outcome<Page<Video>>

    /** 列表。 */
    suspend fun list(sourceId: String, categoryId: String, req: PageRequest): Outcome<Page<Video>>

    /** 打开详情，返回 DetailSnapshot。 */
    suspend fun openDetail(videoKey: VideoKey): Outcome<DetailSnapshot>

    /** 解析指定 (line,episode) 的播放源。 */
    suspend fun play(snapshot: DetailSnapshot, lineIndex: Int, episodeIndex: Int): Outcome<PlaySource>

    /** 释放某个详情快照。 */
    fun release(snapshot: DetailSnapshot)

    /** 释放全部详情快照。 */
    fun releaseAll()
}
