package app.giraffe8913.mediasource.repo

/**
 * 源启用状态的持久化边界。
 */
interface EnabledStateStore {
    /** 当前全部启用状态的快照。 */
    fun snapshot(): Map<String, Boolean>
    /** 保存单个源的启用状态。 */
    fun persist(sourceId: String, enabled: Boolean)
}
