package app.giraffe8913.mediasource.repo

import app.giraffe8913.mediasource.adapter.SourceAdapter
import app.giraffe8913.mediasource.adapter.json.AdapterSpec

/**
 * 内部注册项：某个 sourceId → (原始 spec, 编译后 adapter, 来源 SpecFile, 校验 warnings)。
 */
internal class Registration(
    val sourceId: String,
    val spec: AdapterSpec,
    val adapter: SourceAdapter,
    val file: SpecFile,
    val warnings: List<String>,
)
