/*
 * Each interface call passes the adapter id unchanged to the matching lambda, so results depend
 * entirely on the functions supplied at construction.
 */
package app.giraffe8913.mediasource.security

/**
 * 私网/IP 白名单门面：用两个按 Adapter id 查询的函数实现 [SourceAllowlistRegistry]，无需子类化具体 Adapter。
 * `strict` 缺省对所有 id 返回 true。
 */
class LambdaAllowlistRegistry(
    private val strict: (id: String) -> Boolean = { true },
    private val lookup: (id: String) -> List<AllowTarget>?,
) : SourceAllowlistRegistry {
    override fun allowTargetsOf(adapterId: String): List<AllowTarget>? = lookup(adapterId)

    override fun strictAllowlistOf(adapterId: String): Boolean = strict(adapterId)
}
