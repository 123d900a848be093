/*
 * Each class pairs a display label with a dangerous flag, and only PUBLIC and FAKE_PROXY are
 * marked not dangerous.
 */
package app.giraffe8913.mediasource.security

/**
 * IP 归类。`dangerous` 标记不该当直连媒体目标的类别（私网/环回/链路本地/运营商 NAT/保留/
 * 组播/未知）。
 */
enum class IpClass(val label: String, val dangerous: Boolean) {
    PUBLIC("公网", false),
    FAKE_PROXY("代理假地址", false),
    PRIVATE("私网", true),
    LOOPBACK("环回", true),
    LINK_LOCAL("链路本地", true),
    CGNAT("运营商级 NAT", true),
    RESERVED("保留地址", true),
    MULTICAST("组播", true),
    UNKNOWN("未知", true),
}
