/*
 * Turns a categories response into a list of Category values by following the spec's category path
 * and reading an id and a name from each element through ValueCoercion. Missing configuration, or
 * a path that finds nothing, fails with PARSE_ERROR; otherwise the result is Ok, possibly empty.
 */
package app.giraffe8913.mediasource.adapter.json

import app.giraffe8913.mediasource.model.Category
import app.giraffe8913.mediasource.model.ErrorCode
import app.giraffe8913.mediasource.model.Outcome
import org.json.JSONArray

/** Navigates `mapping.categoryPath` and maps each node to a Category. */
object CategoryMapper {

    fun map(spec: AdapterSpec, envelope: Any?): Outcome<List<Category>> {
        val path = spec.mapping.categoryPath
            ?: return Outcome.Err(ErrorCode.PARSE_ERROR, "mapping.categoryPath is absent")
        val mapping = spec.mapping.category
            ?: return Outcome.Err(ErrorCode.PARSE_ERROR, "mapping.category is absent")
        val node = JsonPath.eval(envelope, path)
            ?: return Outcome.Err(ErrorCode.PARSE_ERROR, "CATEGORY_PATH_NOT_FOUND: '$path'")
        // A node that is neither a JSONArray nor a List yields no items, giving an empty Ok rather
        // than an error.
        val items = asItems(node)
        val out = ArrayList<Category>()
        for (item in items) {
            val id = ValueCoercion.asString(ValueCoercion.pick(item, mapping.id))
            // Elements without a usable id are skipped silently.
            if (id.isNullOrBlank()) continue
            // A missing name falls back to the id.
            val name = ValueCoercion.asString(ValueCoercion.pick(item, mapping.name)) ?: id
            out.add(Category(id, name))
        }
        return Outcome.Ok(out)
    }

    internal fun asItems(node: Any?): List<Any?> = when {
        node == null -> emptyList()
        node is JSONArray -> (0 until node.length()).map { node.opt(it) }
        node is List<*> -> node
        else -> emptyList()
    }
}
