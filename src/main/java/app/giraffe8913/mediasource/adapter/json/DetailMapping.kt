package app.giraffe8913.mediasource.adapter.json

/** 详情页字段映射 */
data class DetailMapping(
    val format: DetailFormat,
    val videoPath: String,

    // ── 线路名与线路地址并列，按分隔符拆分 ──
    val lineNames: FieldSelector? = null,
    val lineUrls: FieldSelector? = null,
    val lineSplit: String = "\$\$\$",
    val episodeSplit: String = "#",
    val nameUrlSplit: String = "\$",

    // ── 按线路分组，逐线路取剧集 ──
    val linesPath: String? = null,
    val lineName: FieldSelector? = null,
    val lineEpisodes: String? = null,
    val episodeName: FieldSelector? = null,
    val episodeRef: FieldSelector? = null,
)
