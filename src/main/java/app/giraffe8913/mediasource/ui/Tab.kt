/*
 * Enumerates the app's four tabs, each with its display label.
 */
package app.giraffe8913.mediasource.ui

/** 四个标签页：首页 / 搜索 / 收藏·历史 / 源。 */
enum class Tab(val label: String) {
    /**
     * Declaration order sets each tab's ordinal.
     */
    HOME("首页"), SEARCH("搜索"), LIBRARY("收藏/历史"), SOURCES("源")
}
