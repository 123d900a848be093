/*
 * Loads the anchors and intermediates from raw resources into process-wide fields. It lazily
 * builds one shared OkHttpClient that trusts only those anchors through LeChainTrustManager.
 * install must run before client() for the anchors to take effect; otherwise the client uses
 * default trust.
 */
package app.giraffe8913.mediasource.security

import android.content.Context

import app.giraffe8913.mediasource.R

import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager

import okhttp3.OkHttpClient

/**
 * 以内置 ISRG 证书为信任锚点构建 OkHttpClient。
 */
object LeTrust {
    @Volatile private var cache: OkHttpClient? = null
    @Volatile private var anchors: List<X509Certificate> = emptyList()
    @Volatile private var bundled: List<X509Certificate> = emptyList()   // 内置中间证书，供拼链使用。

    /** 装载内置锚点与中间证书；锚点已装载时直接返回。 */
    @Throws(CertificateException::class)
    fun install(context: Context) {
        // A repeat call never reloads, not even the bundled intermediates.
        if (anchors.isNotEmpty()) return
        val factory = CertificateFactory.getInstance("X.509")
        // If both resources fail, anchors stays empty and ready stays false.
        anchors = listOf(R.raw.isrg_root_yr, R.raw.isrg_root_x1).mapNotNull { id ->
            // 单个文件读取失败时跳过。
            runCatching { context.resources.openRawResource(id).use { factory.generateCertificate(it) as X509Certificate } }
                .getOrNull()
        }
        bundled = listOf(R.raw.isrg_yr2).mapNotNull {
            runCatching { context.resources.openRawResource(it).use { pem -> factory.generateCertificate(pem) as X509Certificate } }
                .getOrNull()
        }
        // Clearing the cache makes the next client() rebuild with the new anchors.
        cache = null
    }

    @Throws(KeyManagementException::class, NoSuchAlgorithmException::class)
    fun client(): OkHttpClient {
        cache?.let { return it }
        // The fast path skips the lock; the recheck inside ensures that concurrent callers build
        // only once.
        return synchronized(this) { cache ?: build().also { cache = it } }
    }

    @Throws(KeyManagementException::class, NoSuchAlgorithmException::class)
    private fun build(): OkHttpClient {
        val builder = OkHttpClient.Builder()
        // A single read gives the emptiness check and the trust manager the same snapshot.
        val roots = anchors
        if (roots.isEmpty()) return builder.build()   // 无锚点时退回系统默认信任。
        val tm = LeChainTrustManager(roots, bundled)
        val ctx = SSLContext.getInstance("TLS")
        ctx.init(null, arrayOf<TrustManager>(tm), null)
        // Passing tm alongside the socket factory lets OkHttp use the same trust manager for its
        // certificate handling.
        return builder.sslSocketFactory(ctx.socketFactory, tm).build()
    }

    /** 是否已装入内置锚点。 */
    val ready: Boolean
        get() = anchors.isNotEmpty()
}
