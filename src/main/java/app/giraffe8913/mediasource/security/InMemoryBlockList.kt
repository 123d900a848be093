/*
 * A BlockList that reports every host as not blocked.
 */
package app.giraffe8913.mediasource.security

/** 内存 blocklist —— 默认空，不拦截。*/
class InMemoryBlockList : BlockList {
    override fun isBlocked(host: String): Boolean = false
}
