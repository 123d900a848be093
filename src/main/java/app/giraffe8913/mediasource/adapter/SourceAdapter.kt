/*
 * The six operations every source engine offers; the repository reaches a source only through
 * them.
 */
package app.giraffe8913.mediasource.adapter

import app.giraffe8913.mediasource.model.Category
import app.giraffe8913.mediasource.model.Outcome
import app.giraffe8913.mediasource.model.Page
import app.giraffe8913.mediasource.model.PageRequest
import app.giraffe8913.mediasource.model.PlayRequest
import app.giraffe8913.mediasource.model.PlaySource
import app.giraffe8913.mediasource.model.Source
import app.giraffe8913.mediasource.model.Video
import app.giraffe8913.mediasource.model.VideoDetail
import app.giraffe8913.mediasource.model.VideoKey

/**
 * Every operation suspends and hands back its result wrapped in an Outcome, so callers branch on
 * Ok or Err. DsxAdapter gets all six operations by delegating to a JsonAdapter.
 */
interface SourceAdapter {
    /**
     * The source this adapter serves. DsxAdapter overrides it with the Source that
     * SpecParser.buildSource makes from the spec, not the one its delegate holds.
     */
    val source: Source

    suspend fun home(req: PageRequest): Outcome<Page<Video>>

    suspend fun categories(): Outcome<List<Category>>

    /**
     * categoryId is the id of a Category returned by categories(). That is the id the list
     * endpoint takes.
     */
    suspend fun list(categoryId: String, req: PageRequest): Outcome<Page<Video>>

    suspend fun search(keyword: String, req: PageRequest): Outcome<Page<Video>>

    suspend fun detail(videoKey: VideoKey): Outcome<VideoDetail>

    /**
     * The PlayRequest carries the episode's own headers. HeaderMerger layers them last, so they
     * win over the spec and playback headers for the player.
     */
    suspend fun play(req: PlayRequest): Outcome<PlaySource>
}
