package app.giraffe8913.mediasource.security

import java.util.Locale

/**
 * 一条网络许可：某 adapter 对目标主机名或 IP 与端口的授权。
 */
data class NetworkGrant(
    val adapterId: String,
    val host: String,
    val ip: String,
    val port: Int,
    val grantedAtMillis: Long,
    val confirmed: Boolean = true,
) {
    /**
     * 由目标字符串构造：IP 字面量规整后写入 [ip]，否则去空白并小写后写入 [host]；
     * 经此构造的许可 [confirmed] 为 false。
     */
    constructor(adapterId: String, target: String, port: Int, grantedAtMillis: Long) : this(
        adapterId,
        if (IpAddress.isIpLiteral(target)) "" else target.trim().lowercase(Locale.ROOT),
        if (IpAddress.isIpLiteral(target)) IpAddress.normalize(target) else "",
        port,
        grantedAtMillis,
        false,
    )
}
