/*
 * Supplies each adapter's allowed targets; strict mode stays off unless an implementation
 * overrides it.
 */
package app.giraffe8913.mediasource.security

/**
 * 按 adapter 查询设备 target allowlist 的入口。
 */
interface SourceAllowlistRegistry {
    fun allowTargetsOf(adapterId: String): List<AllowTarget>?
    fun strictAllowlistOf(adapterId: String): Boolean = false
}
