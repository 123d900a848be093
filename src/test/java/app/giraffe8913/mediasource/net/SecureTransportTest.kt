/*
 * Checks SecureTransportFactory with DefaultHostPolicy. A transport made for one adapter id
 * refuses a loopback server until that adapter holds a grant for the host, port and IP, and
 * refuses again once the grant is revoked. The allow list comes from a lambda that knows only the
 * id cms, so any other id has no allow list at all.
 */
package app.giraffe8913.mediasource.net

import app.giraffe8913.mediasource.adapter.dsx.DsxAdapter
import app.giraffe8913.mediasource.adapter.json.SpecParser
import app.giraffe8913.mediasource.cmsAnswer
import app.giraffe8913.mediasource.dsxSpecText
import app.giraffe8913.mediasource.jsonServer
import app.giraffe8913.mediasource.model.ErrorCode
import app.giraffe8913.mediasource.model.Outcome
import app.giraffe8913.mediasource.model.PageRequest
import app.giraffe8913.mediasource.model.valueOrThrow
import app.giraffe8913.mediasource.security.AllowTarget
import app.giraffe8913.mediasource.security.DefaultHostPolicy
import app.giraffe8913.mediasource.security.InMemoryGrantStore
import app.giraffe8913.mediasource.security.LambdaAllowlistRegistry
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SecureTransportTest {

    /**
     * Every request gets the same single-title CMS answer.
     */
    private val server: MockWebServer = jsonServer { cmsAnswer(server, listOf(1 to "Alpha")) }

    @After fun stop() = server.shutdown()

    @Test
    fun loopbackIsRefusedUntilGrantedForTheAdapter() = runBlocking {
        val host = server.hostName
        val grants = InMemoryGrantStore()
        // Returns null for any id but cms.
        val registry = LambdaAllowlistRegistry { id -> if (id == "cms") listOf(AllowTarget(host, server.port)) else null }
        val factory = SecureTransportFactory(DefaultHostPolicy(registry, grants))
        val spec = SpecParser.parse(dsxSpecText(server, "cms")).spec!!
        val adapter = DsxAdapter(spec, factory.forAdapter("cms"))

        val refused = adapter.home(PageRequest.ByPage(1)) as Outcome.Err
        assertEquals(ErrorCode.HOST_BLOCKED, refused.code)
        assertTrue(refused.message, refused.message.startsWith("PRIVATE_IP_UNGRANTED"))
        // A request count of zero shows that the refusal happens before anything reaches the
        // server.
        assertEquals(0, server.requestCount)

        // The grant ties the id cms to this host, port and the IP 127.0.0.1.
        grants.grant("cms", host, "127.0.0.1", server.port, nowMillis = 1L)
        assertEquals("Alpha", adapter.home(PageRequest.ByPage(1)).valueOrThrow().items.single().title)
        // a grant for one adapter does not open the host to another
        val other = DsxAdapter(spec, factory.forAdapter("other")).home(PageRequest.ByPage(1)) as Outcome.Err
        // The other id fails as UNKNOWN_ADAPTER rather than as an ungranted IP, since the registry
        // returns null for it.
        assertTrue(other.message, other.message.startsWith("UNKNOWN_ADAPTER"))

        // Revoking the same host, port and IP restores the refusal.
        grants.revoke("cms", host, server.port, "127.0.0.1")
        assertEquals(ErrorCode.HOST_BLOCKED, (adapter.home(PageRequest.ByPage(1)) as Outcome.Err).code)
    }
}
