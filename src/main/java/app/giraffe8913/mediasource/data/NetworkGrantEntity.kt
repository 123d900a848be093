package app.giraffe8913.mediasource.data

import androidx.room.Entity

/**
 * 一条已授权的网络出口，以 adapterId + host + port + ip 为主键。
 * IP target 的 host 为空串、ip 即目标本身。
 */
@Entity(tableName = "network_grants", primaryKeys = ["adapterId", "host", "port", "ip"])
data class NetworkGrantEntity(
    val adapterId: String,
    val host: String,
    val ip: String,
    val port: Int,
    val confirmed: Boolean,
    val grantedAtMillis: Long,
)
