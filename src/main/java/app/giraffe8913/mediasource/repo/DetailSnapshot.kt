/*
 * Handle returned by openDetail that carries the verified detail, its token and the adapter that
 * produced it; play checks the token and instance before using that adapter.
 */
package app.giraffe8913.mediasource.repo

import app.giraffe8913.mediasource.adapter.SourceAdapter
import app.giraffe8913.mediasource.model.PlayLine
import app.giraffe8913.mediasource.model.VideoDetail
import app.giraffe8913.mediasource.model.VideoKey

/**
 * 详情快照句柄 —— 本地运行时对象，由仓库在 openDetail 成功后分发；
 * token 为仓库分配的序号。
 */
class DetailSnapshot internal constructor(
    val detail: VideoDetail,
    val token: Long,
    /** 打开详情所用的适配器，播放时复用。 */
    internal val adapter: SourceAdapter,
) {
    val videoKey: VideoKey get() = detail.videoKey
    /**
     * Taken from the adapter's source, not from detail.videoKey.
     */
    val sourceId: String get() = adapter.source.id
    val lines: List<PlayLine> get() = detail.lines
}
