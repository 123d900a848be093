/*
 * Media3 data source factory that gives each new SecureMediaDataSource the same adapter id, host
 * policy, pin table, headers and user agent. Every source is passed the same OkHttpClient
 * instance, while the source object itself is fresh on each call.
 */
package app.giraffe8913.mediasource.player

import androidx.media3.datasource.DataSource

import app.giraffe8913.mediasource.security.HostPolicy
import app.giraffe8913.mediasource.security.PinTable

import okhttp3.OkHttpClient

/**
 * 产出 [SecureMediaDataSource] 的工厂：每次 createDataSource 新建一个
 * 绑定 adapterId/hostPolicy/pins/headers 的安全数据源。
 */
class SecureDataSourceFactory(
    private val adapterId: String,
    private val hostPolicy: HostPolicy,
    private val pins: PinTable,
    private val headers: Map<String, String> = emptyMap(),
    private val baseClient: OkHttpClient = OkHttpClient(),
    private val userAgent: String = "MediaSource/0.1 (Android)",
) : DataSource.Factory {
    override fun createDataSource(): DataSource =
        SecureMediaDataSource(adapterId, hostPolicy, pins, baseClient, userAgent, headers)
}
