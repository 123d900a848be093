/*
 * Checks SpecParser and SpecValidator on variations of one valid spec, built by `spec`, whose
 * parameters each replace a single part of it. `codes` parses the text, requires that parsing
 * succeeded, and keeps only the ERROR-level codes from validation, so warnings never affect the
 * asserts. Each case changes one thing and expects exactly one code back.
 */
package app.giraffe8913.mediasource.adapter.json

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SpecValidatorTest {

    /**
     * The defaults give an error-free spec: the json engine, page mode with `pg` as the param, and
     * the allowed entry `api.example:443`, which matches the https base URL's default port.
     */
    private fun spec(
        id: String = "demo",
        engine: String = "json",
        allowed: String = "\"api.example:443\"",
        home: String = """{"path":"/home","params":{"pg":"${'$'}{page}"}}""",
        pagination: String = """{"type":"page","param":"pg"}""",
    ): String = """{"schemaVersion":1,"id":"$id","name":"Demo","version":"1","engine":"$engine",
        "baseUrl":"https://api.example/v1","allowedHosts":[$allowed],
        "endpoints":{"home":$home},"mapping":{"video":{"id":"${'$'}.id","title":"${'$'}.name"}},
        "pagination":$pagination,"playback":{"mode":"inline"}}"""

    private fun codes(text: String): List<String> {
        val parsed = SpecParser.parse(text)
        assertTrue(parsed.errors.toString(), parsed.ok)
        return SpecValidator.validate(parsed.spec!!).filter { it.level == SpecLevel.ERROR }.map { it.code }
    }

    @Test
    fun aWellFormedSpecPasses() {
        assertEquals(emptyList<String>(), codes(spec()))
        // The dsx engine passes even with an empty home endpoint and no paging.
        assertEquals(emptyList<String>(), codes(spec(engine = "dsx", home = "{}", pagination = """{"type":"none"}""")))
    }

    @Test
    fun refusesUnknownEngineBadIdAndUnlistedBaseHost() {
        assertEquals(listOf("ENGINE_UNSUPPORTED"), codes(spec(engine = "lua")))
        // Ids are refused with upper case and an underscore, with a single character, and at 34
        // characters.
        assertEquals(listOf("ID_INVALID"), codes(spec(id = "Bad_Id")))
        assertEquals(listOf("ID_INVALID"), codes(spec(id = "x")))
        // `padEnd` builds a 34-character id from `a-` followed by b's.
        assertEquals(listOf("ID_INVALID"), codes(spec(id = "a-".padEnd(34, 'b'))))
        // `cdn.example` is listed, but the base URL's host `api.example` is not.
        assertEquals(listOf("HOST_NOT_ALLOWED"), codes(spec(allowed = "\"cdn.example:443\"")))
        // the allow entry takes the base URL's port when it names none
        assertEquals(emptyList<String>(), codes(spec(allowed = "\"api.example\"")))
    }

    @Test
    fun refusesPagingVariablesThatDoNotMatchTheMode() {
        val cursorInPageMode = """{"path":"/home","params":{"c":"${'$'}{cursor}"}}"""
        // A cursor variable in page mode is a mismatch, and so is a page variable with no paging.
        assertEquals(listOf("PAGING_VAR_MISMATCH"), codes(spec(home = cursorInPageMode)))
        val pageInNoneMode = """{"path":"/home/${'$'}{page}"}"""
        assertEquals(listOf("PAGING_VAR_MISMATCH"), codes(spec(home = pageInNoneMode, pagination = """{"type":"none"}""")))
        // Page mode with no param gives PAGING_CONFIG_CONFLICT.
        assertEquals(listOf("PAGING_CONFIG_CONFLICT"), codes(spec(pagination = """{"type":"page"}""")))
    }

    @Test
    fun refusesUnknownAndUnclosedTemplateVariables() {
        val unknown = """{"path":"/home","params":{"pg":"${'$'}{page}","u":"${'$'}{user}"}}"""
        assertEquals(listOf("TEMPLATE_UNKNOWN_VAR"), codes(spec(home = unknown)))
        val unclosed = """{"path":"/home","params":{"pg":"${'$'}{page}","u":"${'$'}{page"}}"""
        // The second parameter opens `${page` and never closes it.
        assertEquals(listOf("TEMPLATE_UNCLOSED"), codes(spec(home = unclosed)))
    }

    @Test
    fun parserReportsUnknownFieldsAndBrokenJson() {
        // A misspelt top-level key is reported as an ERROR by the parser itself, before
        // validation.
        val typo = SpecParser.parse(spec().replace("\"version\"", "\"versoin\""))
        assertEquals(listOf("UNKNOWN_FIELD"), typo.errors.filter { it.level == SpecLevel.ERROR }.map { it.code })
        // Truncated JSON yields no spec and exactly one error.
        val broken = SpecParser.parse("{\"id\":")
        assertEquals(null, broken.spec)
        assertEquals("JSON_INVALID", broken.errors.single().code)
    }
}
