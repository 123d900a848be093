/*
 * Maps one JSON item to a Video through the selectors in spec.mapping.video. mapItem reads the id,
 * turns it into a remote id string and builds a VideoKey with sourceId, then hands off to
 * applyFields for the title and optional fields. Each failed step returns its Err at once, so
 * later steps run only after success.
 */
package app.giraffe8913.mediasource.adapter.json

import app.giraffe8913.mediasource.model.ErrorCode
import app.giraffe8913.mediasource.model.Outcome
import app.giraffe8913.mediasource.model.Video
import app.giraffe8913.mediasource.model.VideoKey
import app.giraffe8913.mediasource.model.errorOrNull
import app.giraffe8913.mediasource.model.valueOrThrow

import java.math.BigDecimal
import java.math.BigInteger

/**
 * 单个 item → `Video` 的共享字段映射。只做取值 + 装配，不处理 episodes。
 */
object VideoMapper {

    /**
     * 把一个 JSON item 映射为 [Video]：取主键 → 拼 [VideoKey] → 套 mapping.video。
     * 缺少 id 映射或 remote id 无效时返回 Err。
     */
    fun mapItem(spec: AdapterSpec, sourceId: String, node: Any?): Outcome<Video> {
        // Without an id selector nothing is read, and the item fails before its title is looked
        // at.
        val idField = spec.mapping.video["id"]
            ?: return Outcome.Err(ErrorCode.MISSING_FIELD, "VIDEO_ID_MAPPING_MISSING: mapping.video.id")
        // 主键取值：
        //  · BigDecimal → 去掉尾随零后按整数输出 ("3.0"→"3"，"1.5e5"→"150000")；非整数小数返回 Err；
        //  · BigInteger → 直接 toString，精确保留任意宽度；
        //  · 其它类型 → 交给 ValueCoercion.toRemoteId。
        val remoteIdResult: Outcome<String> = when (val v = ValueCoercion.pick(node, idField)) {
            is BigDecimal -> {
                // stripTrailingZeros can leave a negative scale: 100.00 becomes 1E+2 with scale
                // -2, which passes and prints as 100, while 12.50 becomes 12.5 with scale 1 and is
                // rejected.
                val norm = v.stripTrailingZeros()
                if (norm.scale() > 0) Outcome.Err(ErrorCode.MISSING_FIELD, "ID_PRECISION_LOSS: $v")
                else Outcome.Ok(norm.toBigIntegerExact().toString())
            }
            is BigInteger -> Outcome.Ok(v.toString())
            else -> ValueCoercion.toRemoteId(v)
        }
        // The failed id Outcome is returned as is, so valueOrThrow below only runs on success; a
        // rejected VideoKey is handled the same way.
        val remoteId = remoteIdResult.errorOrNull()
        if (remoteId != null) return remoteId
        val keyResult = VideoKey.of(sourceId, remoteIdResult.valueOrThrow())
        val key = keyResult.errorOrNull()
        if (key != null) return key
        return applyFields(spec, keyResult.valueOrThrow(), node)
    }

    /** 在已校验的 [key] 上套 mapping.video 字段；title 缺失时返回 Err。 */
    fun applyFields(spec: AdapterSpec, key: VideoKey, node: Any?): Outcome<Video> {
        val v = spec.mapping.video
        // Title is the only required field; cover, remarks, area and description are null when
        // absent.
        val title = DetailMapper.stringOf(node, v["title"])
            ?: return Outcome.Err(ErrorCode.MISSING_FIELD, "VIDEO_TITLE_MISSING: video title is required")
        // Only a Typed selector passes its split setting to asStringList, and other selectors pass
        // null. An unmapped genres key gives an empty list, not null.
        val genres = when (val g = v["genres"]) {
            is FieldSelector.Typed -> ValueCoercion.asStringList(ValueCoercion.pick(node, g), g.split)
            null -> emptyList()
            else -> ValueCoercion.asStringList(ValueCoercion.pick(node, g), null)
        }
        // year is null when unmapped, else whatever asInt makes of the picked value.
        return Outcome.Ok(
            Video(
                key = key,
                title = title,
                cover = DetailMapper.stringOf(node, v["cover"]),
                remarks = DetailMapper.stringOf(node, v["remarks"]),
                year = v["year"]?.let { ValueCoercion.asInt(ValueCoercion.pick(node, it)) },
                area = DetailMapper.stringOf(node, v["area"]),
                genres = genres,
                description = DetailMapper.stringOf(node, v["description"]),
            ),
        )
    }
}
