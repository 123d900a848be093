/*
 * Decodes a response body into a JSON object or array: the charset comes from the content type
 * (UTF-8 when it names none or an unknown one) and a leading byte order mark is dropped.
 */
package app.giraffe8913.mediasource.adapter.json

import app.giraffe8913.mediasource.model.ErrorCode
import app.giraffe8913.mediasource.model.Outcome
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.nio.charset.Charset

object JsonBody {

    fun parse(body: ByteArray, contentType: String?): Outcome<Any?> {
        val text = String(body, charsetOf(contentType)).removePrefix("\uFEFF").trim()
        return try {
            when {
                text.startsWith("{") -> Outcome.Ok(JSONObject(text))
                text.startsWith("[") -> Outcome.Ok(JSONArray(text))
                else -> Outcome.Err(ErrorCode.PARSE_ERROR, "JSON_INVALID: body is not a JSON object or array")
            }
        } catch (e: JSONException) {
            Outcome.Err(ErrorCode.PARSE_ERROR, "JSON_INVALID: ${e.message}")
        }
    }

    private fun charsetOf(contentType: String?): Charset {
        val name = contentType?.split(';')
            ?.map { it.trim() }
            ?.firstOrNull { it.startsWith("charset=", ignoreCase = true) }
            ?.substringAfter('=')
            ?.trim('"', ' ')
        return runCatching { Charset.forName(name) }.getOrNull() ?: Charsets.UTF_8
    }
}
