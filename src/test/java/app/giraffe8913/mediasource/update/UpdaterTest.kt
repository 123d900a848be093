/*
 * Tests the update check and download flow against an HTTPS MockWebServer using a self-signed held
 * certificate. The server serves the mutable manifest text at both manifest paths and a fixed 150
 * 000-byte APK, with 404 elsewhere. The OkHttpClient trusts only that certificate. tap() runs
 * checkForUpdate once and waits for the phase to leave Checking and Downloading, so the same call
 * checks from Idle, downloads from Available and installs from Ready. Further tests cover digest
 * failure and the refusal message of LeChainTrustManager.
 */
package app.giraffe8913.mediasource.update

import android.app.Application
import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import app.giraffe8913.mediasource.app.AppGraph
import app.giraffe8913.mediasource.eventually
import app.giraffe8913.mediasource.security.LeChainTrustManager
import app.giraffe8913.mediasource.ui.screen.UpdatePhase
import app.giraffe8913.mediasource.ui.screen.checkForUpdate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The bytes are fixed by their index; apkSha is their lowercase hex SHA-256, which manifests
     * carry by default.
     */
    private val apk = ByteArray(150_000) { (it % 251).toByte() }
    private val apkSha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private var manifest = ""

    /**
     * The same certificate gives the server its TLS identity and is the client's only trust
     * anchor.
     */
    private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    private val server = MockWebServer().apply {
        // false means the server does not act as a tunnelling proxy.
        useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        dispatcher = object : Dispatcher() {
            // Both manifest paths serve the same text, so a direct source and a source based at
            // /dav read one manifest.
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/dav/m.json", "/m.json" -> MockResponse().setBody(manifest)
                "/dav/files/app.apk" -> MockResponse().setBody(Buffer().write(apk))
                else -> MockResponse().setResponseCode(404)
            }
        }
        start()
    }
    private val client = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
        .let { OkHttpClient.Builder().sslSocketFactory(it.sslSocketFactory(), it.trustManager).build() }

    @After fun stop() {
        server.shutdown()
        AppGraph.close()
    }

    /**
     * path is relative to the source base and sizeBytes is the real length, so only the version
     * and digest vary between tests.
     */
    private fun manifest(versionCode: Int, sha: String = apkSha) =
        """{"versionCode":$versionCode,"versionName":"0.$versionCode","path":"/files/app.apk","sha256":"$sha","sizeBytes":${apk.size}}"""

    /**
     * Shared across taps because checkForUpdate decides its next step from the current phase.
     */
    private val phase = mutableStateOf<UpdatePhase>(UpdatePhase.Idle)

    /** One tap on the update row, then the phase it settles in. */
    private fun tap(): UpdatePhase {
        // Starts the work on Dispatchers.IO and returns at once; the poll then waits for the phase
        // to settle.
        checkForUpdate(CoroutineScope(Dispatchers.IO), phase, app) { client }
        eventually { phase.value !is UpdatePhase.Checking && phase.value !is UpdatePhase.Downloading }
        return phase.value
    }

    @Test
    fun checkComparesVersionCodesAndRefusesABadManifest() {
        // An empty base and key with an absolute manifest URL make the source direct.
        Updater.saveSource(app, UpdateSource("", "", server.url("/m.json").toString()))
        assertTrue(Updater.source(app).direct)
        manifest = manifest(versionCode = 1)
        assertEquals(UpdatePhase.Latest, tap())
        manifest = manifest(versionCode = 2)
        assertEquals(2L, (tap() as UpdatePhase.Available).release.versionCode)
        // The phase is reset to Idle so this tap checks again instead of downloading the release
        // found before; the malformed digest then fails the check.
        manifest = manifest(versionCode = 3, sha = "abc")
        phase.value = UpdatePhase.Idle
        assertTrue(tap() is UpdatePhase.Failed)
    }

    @Test
    fun anAuthorizedSourceDownloadsChecksTheDigestAndInstalls() {
        // The manifest path resolves under the /dav base, and the key is sent as the Authorization
        // header on the manifest and APK requests.
        Updater.saveSource(app, UpdateSource(server.url("/dav").toString(), "secret", "/m.json"))
        manifest = manifest(versionCode = 2)
        assertTrue(tap() is UpdatePhase.Available)
        assertEquals("secret", server.takeRequest().getHeader("Authorization"))

        // From Available, a tap downloads the APK, and the saved file must equal the served bytes.
        val ready = tap() as UpdatePhase.Ready
        assertEquals("secret", server.takeRequest().getHeader("Authorization"))
        assertTrue(ready.file.readBytes().contentEquals(apk))

        // From Ready, a tap starts an ACTION_VIEW install intent. Its content URI is named after
        // versionCode 2, and Robolectric records the intent instead of running it.
        checkForUpdate(CoroutineScope(Dispatchers.IO), phase, app) { client }
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("application/vnd.android.package-archive", started.type)
        assertEquals("content://app.giraffe8913.mediasource.updates/updates/update-2.apk", started.data.toString())
    }

    @Test
    fun anUntrustedChainNamesEachAiaUrlOfItsLeaf() {
        // a leaf whose AIA lists the issuer URL before the OCSP one
        val leaf = CertificateFactory.getInstance("X.509").generateCertificate(
            """
            -----BEGIN CERTIFICATE-----
            MIIBnTCCAUOgAwIBAgIIKMpeij0lsCcwCgYIKoZIzj0EAwIwFjEUMBIGA1UEAxML
            YWlhLmV4YW1wbGUwIBcNMjYxMjE2MTkzNTE2WhgPMjEyNjExMjIxOTM1MTZaMBYx
            FDASBgNVBAMTC2FpYS5leGFtcGxlMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE
            ntiroI1G6Y8wfhhQFtQ486wVbijoDmip3tlpPA1/PihCLMh8hAUlHnfIL63Y09LY
            j8E+Z5CslEx8cRGkrzIrbaN5MHcwVgYIKwYBBQUHAQEESjBIMCUGCCsGAQUFBzAC
            hhlodHRwczovL2NhLmV4YW1wbGUvY2EuY3J0MB8GCCsGAQUFBzABhhNodHRwOi8v
            b2NzcC5leGFtcGxlMB0GA1UdDgQWBBQZfGzTwg5WWNV4Y5g51kWk8cHzrDAKBggq
            hkjOPQQDAgNIADBFAiEAtGj7z0cK/knv9vDnWzQO29YuenKSkDM7uj9yIn+R/wYC
            IFtomXvDpSMvwdHliK0sIcXIk1wI4q5RE8nGmq1a4u+t
            -----END CERTIFICATE-----
            """.trimIndent().byteInputStream(),
        ) as X509Certificate
        // The leaf is not issued by the only trusted certificate, so it is refused. The message
        // must list the leaf's AIA URLs in the order they appear, followed by a full-width comma.
        val refused = assertThrows(CertificateException::class.java) {
            LeChainTrustManager(listOf(certificate.certificate)).checkServerTrusted(arrayOf(leaf), "EC")
        }
        assertTrue(refused.message, refused.message!!.contains("aia=https://ca.example/ca.crt,http://ocsp.example，"))
    }

    @Test
    fun aWrongDigestFailsAndLeavesNoFile() {
        Updater.saveSource(app, UpdateSource(server.url("/dav").toString(), "secret", "/m.json"))
        // The test expects this digest to fail verification. The phase then carries the SHA-256
        // message, and no update-2.apk is left in the cache directory.
        manifest = manifest(versionCode = 2, sha = "0".repeat(64))
        assertTrue(tap() is UpdatePhase.Available)
        val failed = tap() as UpdatePhase.Failed
        assertEquals("SHA-256 校验失败", failed.message)
        assertFalse(app.cacheDir.resolve("updates/update-2.apk").exists())
    }
}
