/*
 * Robolectric tests of the application-wide AppGraph against the shared StubSite server. They
 * cover importing and deleting adapter specs, enable flags that persist across a restart, the
 * one-time move of stored progress into Room, and host grants and blocks for a loopback source.
 * Each test starts once the bundled specs have loaded and closes AppGraph afterwards. State kept
 * on disk is put back by hand in finally blocks or at the end of a test, and several checks wait
 * with `eventually` because the graph writes its state in the background.
 */
package app.giraffe8913.mediasource.app

import androidx.test.core.app.ApplicationProvider
import app.giraffe8913.mediasource.DSX_SECTIONS
import app.giraffe8913.mediasource.StubSite
import app.giraffe8913.mediasource.awaitAdaptersLoaded
import app.giraffe8913.mediasource.data.AdapterStateDataStore
import app.giraffe8913.mediasource.data.MediaDatabase
import app.giraffe8913.mediasource.data.ProgressDataStore
import app.giraffe8913.mediasource.data.ProgressItem
import app.giraffe8913.mediasource.eventually
import app.giraffe8913.mediasource.grantStored
import app.giraffe8913.mediasource.model.ErrorCode
import app.giraffe8913.mediasource.model.Outcome
import app.giraffe8913.mediasource.model.PageRequest
import app.giraffe8913.mediasource.model.valueOrThrow
import app.giraffe8913.mediasource.security.IpClass
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MediaSourceAppTest {

    private val app: MediaSourceApp = ApplicationProvider.getApplicationContext()

    @Before fun loaded() {
        StubSite.server
        awaitAdaptersLoaded()
    }

    @After fun close() = AppGraph.close()

    /**
     * An imported dsx spec that points at the stub's CMS path and allows only the stub's loopback
     * host and port.
     */
    private fun dsxSpec(id: String) = """{"schemaVersion":1,"id":"$id","name":"Imported $id","version":"1",
        "engine":"dsx","baseUrl":"${StubSite.base}/api.php/provide/vod","allowedHosts":["127.0.0.1:${StubSite.port}"],
        $DSX_SECTIONS}"""

    /**
     * `single` fails the test if the id is missing or listed twice.
     */
    private fun enabled(id: String) = AppGraph.sources.single { it.source.id == id }.enabled

    @Test
    fun startLoadsTheBundledSpecsAndImportRegistersAFile() = runBlocking {
        assertTrue(AppGraph.isInitialized)
        assertTrue("the dsx spec is on", enabled("stub-cms"))
        assertFalse("a bundled json spec starts off", enabled("stub-json"))
        assertEquals(emptyList<Any>(), AppGraph.issues)

        // Import enables the spec and stores it under `adapters/`, named by its id.
        val record = AppGraph.importAdapter(dsxSpec("imported-one")).valueOrThrow()
        assertTrue(record.enabled)
        assertEquals("imported-one.json", record.fileName)
        assertTrue(File(app.filesDir, "adapters/imported-one.json").isFile)
        // The `Bad_Id` spec fails validation, and import returns INVALID_REQUEST.
        val refused = AppGraph.importAdapter(dsxSpec("Bad_Id")) as Outcome.Err
        assertEquals(ErrorCode.INVALID_REQUEST, refused.code)
    }

    @Test
    fun deletedMarksAndEnableFlagsSurviveARestart() = runBlocking {
        AppGraph.importAdapter(dsxSpec("short-lived")).valueOrThrow()
        assertTrue(AppGraph.deleteSource("short-lived"))
        assertTrue(AppGraph.setSourceEnabled("stub-json", true))
        // both marks are written in the background: let them reach the disk before the graph goes
        val stored = AdapterStateDataStore(app, this)
        eventually { runBlocking { "short-lived" in stored.loadDeleted() && stored.load()["stub-json"] == true } }
        // Closing and initializing the graph again makes it read its state back from disk.
        AppGraph.close()
        AppGraph.init(app)
        try {
            awaitAdaptersLoaded()
            eventually { AppGraph.sources.none { it.source.id == "short-lived" } && enabled("stub-json") }
            // Deletion hides the source but leaves its file on disk.
            assertTrue(File(app.filesDir, "adapters/short-lived.json").isFile)
        } finally {
            // Turns stub-json back off so later tests see the bundled default.
            AppGraph.setSourceEnabled("stub-json", false)
        }
    }

    @Test
    fun legacyProgressMovesIntoRoomOnce() = runBlocking {
        val legacy = ProgressDataStore(app)
        val room = MediaDatabase.get(app).progress()
        // Waits for the startup migration to finish so it cannot race the writes below.
        eventually { runBlocking { legacy.isMigrationDone() } }
        // The test expects `clear` to reset the migration mark as well, since the `onCreate` below
        // moves the entry into Room.
        legacy.clear()
        // The 42_000 given here is what is read back as `positionMs`.
        legacy.put(ProgressItem("stub-cms:101", 0, 2, 42_000, 90_000, 1_000))
        app.onCreate()
        eventually { runBlocking { room.find("stub-cms:101") != null } }
        assertEquals(42_000L, room.find("stub-cms:101")!!.positionMs)
        // After the move, the legacy store is emptied and marked done.
        eventually { runBlocking { legacy.isMigrationDone() && legacy.all().isEmpty() } }

        legacy.put(ProgressItem("stub-cms:102", 0, 1, 5_000, 90_000, 2_000))
        // With the mark set, running startup again must not move the new entry.
        app.onCreate()
        // A fixed wait, since there is no event to wait for when nothing should happen.
        Thread.sleep(300)
        assertEquals(null, room.find("stub-cms:102"))
        legacy.clear()
        // Leaves the legacy store empty and marked done for other tests.
        legacy.markMigrationDone()
    }

    @Test
    fun loopbackNeedsAGrantAndTheBlockListBeatsGrants() = runBlocking {
        val home = suspend { AppGraph.repository.home("stub-cms", PageRequest.ByPage(1)) }
        // The stub listens on loopback, so without a grant home is HOST_BLOCKED.
        assertEquals(ErrorCode.HOST_BLOCKED, (home() as Outcome.Err).code)

        // The probe lists the adapter's host and port with each resolved address, its class and
        // whether it is granted.
        val candidate = AppGraph.probeGrantCandidates("stub-cms").single()
        assertEquals("127.0.0.1" to StubSite.port, candidate.host to candidate.port)
        assertEquals(IpClass.LOOPBACK, candidate.ips.single().kind)
        assertFalse(candidate.ips.single().granted)
        try {
            grantStored("stub-cms", candidate.host, candidate.port, candidate.ips.map { it.ip })
            // The stub answers page 1 with 20 items.
            assertEquals(20, home().valueOrThrow().items.size)
            assertTrue(AppGraph.probeGrantCandidates("stub-cms").single().ips.single().granted)

            // A block on the host wins over the stored grant.
            AppGraph.blockHost("127.0.0.1")
            assertEquals(listOf("127.0.0.1"), AppGraph.blockedHosts())
            assertEquals(ErrorCode.HOST_BLOCKED, (home() as Outcome.Err).code)
            AppGraph.unblockHost("127.0.0.1")
            assertTrue(home() is Outcome.Ok)

            // Revoking the one granted IP brings the refusal back.
            AppGraph.revokeGrant("stub-cms", "127.0.0.1", StubSite.port, "127.0.0.1")
            assertEquals(ErrorCode.HOST_BLOCKED, (home() as Outcome.Err).code)
        } finally {
            // Clears grants and blocks so later tests start from the refused state.
            AppGraph.revokeAllGrants("stub-cms")
            AppGraph.unblockHost("127.0.0.1")
        }
    }
}
