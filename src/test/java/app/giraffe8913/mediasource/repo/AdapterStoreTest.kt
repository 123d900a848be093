/*
 * Exercises AdapterStore with two in-memory spec sources, bundled assets listed before user files,
 * and a factory that builds an OkHttpTransport. Each test writes JSON texts into the maps, calls
 * rescan to rebuild the registry, and then reads records, issues, load state and adapters.
 * Together the tests pin down how duplicate ids, unreadable or invalid files, single-file reload,
 * deletion marks and enabled flags carry across rescans.
 */
package app.giraffe8913.mediasource.repo

import app.giraffe8913.mediasource.DSX_SECTIONS
import app.giraffe8913.mediasource.adapter.dsx.DsxAdapter
import app.giraffe8913.mediasource.model.Outcome
import app.giraffe8913.mediasource.model.valueOrThrow
import app.giraffe8913.mediasource.net.OkHttpTransport
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AdapterStoreTest {

    /** Spec files held in memory; a null text is a file that can't be read. */
    private class MemorySpecs(private val origin: SpecOrigin) : SpecSource {
        /**
         * linkedMapOf keeps insertion order, so list() reports files in the order the test wrote
         * them. The duplicate and issue-order assertions rely on that order. A key mapped to null
         * is still listed but reads back as null.
         */
        val texts = linkedMapOf<String, String?>()
        override fun list() = texts.keys.map { SpecFile(it, origin) }
        override fun read(file: SpecFile) = texts[file.name]
    }

    /**
     * A dsx spec whose single allowed host is its baseUrl's host; DSX_SECTIONS supplies the
     * remaining sections.
     */
    private fun spec(id: String, version: String = "1") =
        """{"schemaVersion":1,"id":"$id","name":"Site $id","version":"$version","engine":"dsx",
        "baseUrl":"https://$id.example/api","allowedHosts":["$id.example"],$DSX_SECTIONS}"""

    private val assets = MemorySpecs(SpecOrigin.ASSETS)
    private val files = MemorySpecs(SpecOrigin.FILES)
    /**
     * assets comes first and files second in the order the store scans them.
     */
    private val store = AdapterStore(listOf(assets, files), { OkHttpTransport() })

    @Test
    fun aLaterFileWithTheSameIdSupersedesTheEarlierOne() = runBlocking {
        // Both files declare id dup. b.json is listed after a.json, so it wins and a.json is
        // reported as superseded by b.json.
        files.texts["a.json"] = spec("dup", version = "1")
        files.texts["b.json"] = spec("dup", version = "2")
        store.rescan()
        val record = store.records().single()
        assertEquals("2", record.source.version)
        assertEquals("b.json", record.fileName)
        val issue = store.issues().single()
        assertEquals(SourceIssue.DUPLICATE_ID_SUPERSEDED, issue.code)
        assertEquals("a.json" to "b.json", issue.fileName to issue.supersededBy)
        assertTrue(store.adapterOf("dup") is DsxAdapter)
    }

    @Test
    fun aBrokenFileKeepsItsLastGoodRegistration() = runBlocking {
        // c.json registers cee, while d.json reads as null and gives the one FILE_UNREADABLE
        // issue.
        files.texts["c.json"] = spec("cee")
        files.texts["d.json"] = null
        store.rescan()
        assertEquals(SourceIssue.FILE_UNREADABLE, store.issues().single().code)
        // Breaking a file after a good scan keeps cee registered from its last good text. The new
        // JSON_INVALID issue for c.json comes ahead of d.json's issue.
        files.texts["c.json"] = "{ not json"
        store.rescan()
        assertEquals(listOf("cee"), store.records().map { it.source.id })
        assertEquals(listOf("c.json", "d.json"), store.issues().map { it.fileName })
        assertEquals(SourceIssue.JSON_INVALID, store.issues()[0].code)
        // Both listed files count toward total, and both count as failed even though cee's earlier
        // registration survives.
        val done = store.state.value as AdapterLoadState.Done
        assertEquals(2 to 2, done.total to done.failed)
        // a spec that parses but fails validation is refused too
        files.texts["c.json"] = spec("cee").replace("\"cee.example\"", "\"other.example\"")
        store.rescan()
        assertEquals(SourceIssue.SPEC_INVALID, store.issues()[0].code)
    }

    @Test
    fun reloadRereadsOneFileAndRefusesAnIdChange() = runBlocking {
        files.texts["e.json"] = spec("eee")
        store.rescan()
        files.texts["e.json"] = spec("eee", version = "9")
        // reload re-reads only the file that registered eee and returns the record built from it.
        assertEquals("9", store.reload("eee").valueOrThrow().source.version)
        // The same file now declares another id, so reload is refused with ID_CHANGED and the
        // version 9 record stays.
        files.texts["e.json"] = spec("eff")
        assertTrue((store.reload("eee") as Outcome.Err).message.startsWith("ID_CHANGED"))
        assertEquals("9", store.records().single().source.version)
    }

    @Test
    fun deletedSourcesStayHiddenUntilUndeleted() = runBlocking {
        files.texts["f.json"] = spec("fff")
        store.rescan()
        // markDeleted returns true for a known id and drops its adapter at once. The mark outlives
        // rescan, so the file stays unlisted and reload reports SOURCE_NOT_FOUND until undelete
        // and another rescan.
        assertTrue(store.markDeleted("fff"))
        assertNull(store.adapterOf("fff"))
        store.rescan()
        assertEquals(emptyList<Any>(), store.records())
        assertTrue((store.reload("fff") as Outcome.Err).message.startsWith("SOURCE_NOT_FOUND"))
        store.undelete("fff")
        store.rescan()
        assertEquals(listOf("fff"), store.records().map { it.source.id })
    }

    @Test
    fun bundledJsonSpecsStartDisabledAndFlagsStick() = runBlocking {
        // This bundled spec has no engine field; it starts disabled with no adapter, while the dsx
        // spec h.json starts enabled.
        assets.texts["g.json"] = """{"schemaVersion":1,"id":"ggg","name":"G","version":"1",
            "baseUrl":"https://ggg.example/api","allowedHosts":["ggg.example"],"endpoints":{"home":{"path":"/home"}},
            "mapping":{"video":{"id":"${'$'}.id","title":"${'$'}.t"}},"pagination":{"type":"none"},"playback":{"mode":"inline"}}"""
        assets.texts["h.json"] = spec("hhh")
        store.rescan()
        assertFalse(store.isEnabled("ggg"))
        assertNull(store.adapterOf("ggg"))
        assertTrue(store.isEnabled("hhh"))
        // Enabling a known id returns true and makes its adapter available at once; an unknown id
        // returns false.
        assertTrue(store.setEnabled("ggg", true))
        assertTrue(store.adapterOf("ggg") != null)
        assertFalse(store.setEnabled("unknown", true))
    }
}
