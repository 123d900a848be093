/*
 * Validates a server certificate chain by walking up from the leaf. At each hop it looks for an
 * issuer whose public key verifies the current certificate: first among the other chain entries,
 * then the bundled intermediates, then the anchors, and finally through an AIA fetch. The walk
 * succeeds as soon as the current certificate equals an anchor or is signed by one. It fails after
 * six hops or when no issuer is found. Fetched certificates are added to the pool so later hops
 * can reuse them, and aiaNote carries the last fetch outcome into the error message.
 */
package app.giraffe8913.mediasource.security

import java.net.Socket
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedTrustManager

import okhttp3.OkHttpClient
import okhttp3.Request

import okio.Buffer

/**
 * 只信任 [anchors] 的服务端证书校验：用链中证书、内置中间证书和锚点拼出证书路径，缺签发者时经 AIA 抓取补齐。
 */
class LeChainTrustManager(
    private val anchors: List<X509Certificate>,
    private val bundledIntermediates: List<X509Certificate> = emptyList()
) : X509ExtendedTrustManager() {

    // 仅用于 AIA 证书抓取。
    private val aiaClient: OkHttpClient by lazy {
        // Short timeouts and no redirects or retries keep each AIA fetch bounded while the TLS
        // handshake waits on it; name resolution goes through PublicOnlyDns.
        OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .callTimeout(10, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .dns(PublicOnlyDns())
            .build()
    }

    /**
     * All server overloads ignore authType and the socket or engine, so trust depends only on the
     * chain.
     */
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) = verify(chain)
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) = verify(chain)
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) = verify(chain)
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) =
        throw CertificateException("client certificate authentication is not supported")
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) =
        throw CertificateException("client certificate authentication is not supported")
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) =
        throw CertificateException("client certificate authentication is not supported")

    /**
     * Only the anchors are advertised as accepted issuers, not the bundled intermediates.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> = anchors.toTypedArray()

    private fun verify(chain: Array<out X509Certificate>?) {
        if (chain.isNullOrEmpty()) throw CertificateException("empty certificate chain")
        var current: X509Certificate = chain.first()
        // Only the leaf is checked for validity here; each issuer is checked once it is accepted
        // as the next hop.
        current.checkValidity()
        // firstOrNull takes the first match, so intermediates sent by the server win over bundled
        // ones, and bundled ones win over anchors.
        val pool = ArrayList<X509Certificate>(chain.size + bundledIntermediates.size + anchors.size).apply {
            addAll(chain.drop(1)); addAll(bundledIntermediates); addAll(anchors)
        }
        // At hop h the current certificate is the h-th in the path. A leaf plus five intermediates
        // still succeeds when the fifth intermediate is anchor-signed, but a seventh certificate
        // is never examined.
        for (hops in 0 until 6) {
            // An exact byte match means the current certificate is itself an anchor.
            if (anchors.any { it.encoded.contentEquals(current.encoded) }) return
            // Only the signature is checked against each anchor key; the names and the anchor's
            // own validity are not compared.
            if (anchors.any { anchor -> runCatching { current.verify(anchor.publicKey) }.isSuccess }) return
            // Skipping the certificate itself keeps a self-signed certificate in the pool from
            // counting as its own issuer.
            val issuerRaw = pool.firstOrNull { candidate ->
                    !candidate.encoded.contentEquals(current.encoded) &&
                        runCatching { current.verify(candidate.publicKey) }.isSuccess
                }
                ?: fetchAia(current)?.let { fetched ->
                    pool.add(fetched)
                    // The fetched certificate stays in the pool even when it does not verify
                    // current; it becomes the issuer only if it does.
                    fetched.takeIf { runCatching { current.verify(it.publicKey) }.isSuccess }
                }
                // 抛错信息里带链/AIA/抓取诊断。
                ?: throw CertificateException(
                    "no trusted issuer for " + current.subjectX500Principal.name +
                        "（链=" + chain.size + " 张，内置中间证书=" + bundledIntermediates.size +
                        "，issue=" + current.issuerX500Principal.name +
                        "，aia=" + (aiaUrls(current).joinToString(",") { it.take(60) }.ifEmpty { "无" }) +
                        "，抓取=" + aiaNote + "）"
                )
            // getBasicConstraints returns -1 for a non-CA certificate, so a signing leaf cannot
            // act as an issuer.
            if (issuerRaw.basicConstraints < 0) throw CertificateException("issuer is not a CA: " + issuerRaw.subjectX500Principal.name)
            issuerRaw.checkValidity()
            current = issuerRaw
        }
        // Reached only after six hops without meeting an anchor.
        throw CertificateException("certificate path too long: " + chain.first().subjectX500Principal.name)
    }

    // 最近一次 AIA 抓取诊断，写入抛错信息。
    private var aiaNote = "未触发"

    /**
     * Tries the allowed URLs in order and returns the first body that parses as an X.509
     * certificate; aiaNote ends with the last failure or the success.
     */
    private fun fetchAia(cert: X509Certificate): X509Certificate? {
        // 只保留 AiaPolicy 允许的地址。
        val urls = aiaUrls(cert).filter(AiaPolicy::isAllowed)
        if (urls.isEmpty()) { aiaNote = "无合规 AIA 地址"; return null }
        val factory = CertificateFactory.getInstance("X.509")
        for (url in urls) {
            var note = ""
            val parsed = runCatching {
                aiaClient.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                    if (!resp.isSuccessful) { note = "HTTP ${resp.code}"; return@use null }
                    val body = resp.body ?: run { note = "空响应"; return@use null }
                    // An unknown length (-1) passes this check, and the read loop below still
                    // enforces the cap.
                    if (body.contentLength() > 64 * 1024) { note = "Content-Length 超限"; return@use null }
                    val source = body.source()
                    val buffer = Buffer()
                    var total = 0L
                    while (true) {
                        // Reads at most 8192 bytes per call and counts the real total, so a body
                        // larger than 64 KiB is rejected whatever the header claims.
                        val n = source.read(buffer, 8192)
                        if (n == -1L) break
                        total += n
                        if (total > 64 * 1024) { note = "响应超限"; return@use null }   // 声明与实际不符时别读穿
                    }
                    factory.generateCertificate(buffer.readByteArray().inputStream()) as? X509Certificate
                        ?: run { note = "非证书"; null }
                }
            }.onFailure { note = "${it.javaClass.simpleName}:${it.message.orEmpty()}" }
             .getOrNull()
            // A failed URL only updates the note; the loop moves on to the next URL.
            if (parsed == null) { aiaNote = "${url.take(50)}→${note.take(60)}"; continue }
            return parsed.also { aiaNote = "已抓取：" + (it.subjectX500Principal.name).take(40) }
        }
        return null
    }

    /** 从 AIA 扩展中粗略提取 http 开头的地址；读取失败视作无 AIA。 */
    private fun aiaUrls(cert: X509Certificate): List<String> {
        // A missing extension (null) and a thrown exception both yield no URLs.
        val raw = runCatching { cert.getExtensionValue("1.3.6.1.5.5.7.1.1") }
            .getOrNull() ?: return emptyList()
        // ISO-8859-1 maps each byte to one char, so string positions match byte positions.
        val text = String(raw, Charsets.ISO_8859_1)
        val out = ArrayList<String>(2)
        var i = text.indexOf("http")
        while (i >= 0) {
            var j = i
            // A URL ends after its DER length (the byte before it) or at the first byte outside
            // printable ASCII (33..126), so the next entry's tag and length stay out of it.
            val end = i + text[i - 1].code
            while (j < text.length && j < end && text[j].code in 33..126) j++
            out.add(text.substring(i, j))
            i = text.indexOf("http", j)
        }
        return out
    }
}
