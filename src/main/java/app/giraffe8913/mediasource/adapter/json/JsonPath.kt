/*
 * The field paths of a spec: `$` is the node itself, followed by `.key` and `[n]` steps, as in
 * `$.data.list` or `$.list[0].vod_name`. Nodes are org.json values; a missing key or index, a
 * step into a value of the wrong kind and JSONObject.NULL all give null, and so does an invalid
 * path.
 */
package app.giraffe8913.mediasource.adapter.json

import org.json.JSONArray
import org.json.JSONObject

object JsonPath {

    private val PATH = Regex("""^\$(\.[\p{L}\p{N}_-]+|\[\d+])*$""")
    private val STEP = Regex("""\.([\p{L}\p{N}_-]+)|\[(\d+)]""")

    fun isValid(path: String): Boolean = PATH.matches(path)

    fun eval(root: Any?, path: String): Any? {
        if (!isValid(path)) return null
        var node: Any? = root
        for (step in STEP.findAll(path, 1)) {
            val key = step.groups[1]?.value
            node = when {
                key != null -> (node as? JSONObject)?.opt(key)
                else -> step.groupValues[2].toIntOrNull()?.let { (node as? JSONArray)?.opt(it) }
            }
            if (node == null || node == JSONObject.NULL) return null
        }
        return node.takeIf { it != JSONObject.NULL }
    }
}
