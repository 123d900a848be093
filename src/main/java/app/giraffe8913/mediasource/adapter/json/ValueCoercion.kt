/*
 * Reads values out of parsed JSON through `JsonPath` and normalizes loosely typed values. `pick`
 * handles each selector kind: one path, an ordered fallback list, or a typed read that coerces
 * through `asString`, `asInt`, `asDouble` or `asBool` and falls back to the selector's default.
 * `asStringList` flattens arrays or delimited strings. `toRemoteId` turns ids into strings and
 * refuses doubles that cannot be held exactly. The object keeps no state beyond constants.
 */
package app.giraffe8913.mediasource.adapter.json

import app.giraffe8913.mediasource.model.ErrorCode
import app.giraffe8913.mediasource.model.Outcome
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

/**
 * 字段提取与弱类型归一：按 [FieldSelector] 取值，按
 * [ValueType] 归一，缺字段回落 [FieldSelector.Typed.default]，`string[]` 切分，
 * 以及**远端 id 归一**（数字/字符串 → 字符串，拒绝会丢失精度
 * 的浮点数）。纯函数、无状态。
 */
internal object ValueCoercion {

    /** 按选择器从 [root] 取字段；Typed 缺失/转换失败 → [FieldSelector.Typed.default]。 */
    fun pick(root: Any?, selector: FieldSelector): Any? = when (selector) {
        is FieldSelector.Single -> JsonPath.eval(root, selector.path)
        is FieldSelector.Candidates -> {
            // 候选回落链：按顺序求值，命中首个字符串形态非空的值返回；全空返回 null。
            var found: Any? = null
            // Paths are tried in list order, and a candidate counts only when its string form is
            // non-empty; whitespace-only strings are skipped because `asString` trims them to
            // null, while 0 counts as "0".
            for (expr in selector.paths) {
                val v = JsonPath.eval(root, expr)
                if (v != null && asString(v)?.isNotEmpty() == true) {
                    found = v
                    break
                }
            }
            found
        }
        is FieldSelector.Typed -> {
            // A missing field and a failed conversion look the same here (both null), e.g. INT on
            // "abc" gives null and then the default.
            val raw = JsonPath.eval(root, selector.path)
            val typed = when (selector.type) {
                ValueType.STRING -> asString(raw)
                ValueType.INT -> asInt(raw)
                ValueType.FLOAT -> asDouble(raw)
                ValueType.BOOL -> asBool(raw)
            }
            // 缺字段 / 类型转换失败均回落 default。
            typed ?: selector.default
        }
    }

    /** 弱类型 → 字符串（[pick] STRING 用）。null → null；整数值的 Double 不带 `.0`。 */
    fun asString(value: Any?): String? = when (value) {
        // A whole-valued `Double` loses its ".0" (3.0 → "3", 3.5 → "3.5"); the finite check keeps
        // NaN and infinities away from `toLong`. Other `Number` types go through `toString`, so a
        // `Float` 3.0 stays "3.0".
        null -> null
        is String -> value.trim().ifEmpty { null }
        is Number -> when (value) {
            is Double -> {
                val d = value.toDouble()
                if (d.isFinite() && d % 1.0 == 0.0) d.toLong().toString() else d.toString()
            }
            else -> value.toString() // 其余数值类型
        }
        is Boolean -> value.toString()
        else -> value.toString().trim().ifEmpty { null }
    }

    /** 弱类型 → Int（容忍数字字符串；浮点取整；其余 null）。 */
    fun asInt(value: Any?): Int? = when (value) {
        // `Long` and `Double` are narrowed with `toInt`: 2.9 → 2, -2.9 → -2, and an out-of-range
        // `Long` wraps. Strings must be whole numbers, so "2.5" → null, and a `Boolean` becomes
        // "true" and then null.
        null -> null
        is Int -> value
        is Long -> value.toInt()
        is Double -> value.toInt()
        is String -> value.trim().toIntOrNull()
        else -> asString(value)?.toIntOrNull()
    }

    /** 弱类型 → Double（容忍数字字符串；其余 null）。 */
    fun asDouble(value: Any?): Double? = when (value) {
        // Every `Number`, including `Int` and `Long`, is widened; booleans and other types give
        // null.
        null -> null
        is Number -> value.toDouble()
        is String -> value.trim().toDoubleOrNull()
        else -> null
    }

    /** 弱类型 → Boolean：`true/false/1/0/yes/no` 与数字 0/非 0（其余 null）。 */
    fun asBool(value: Any?): Boolean? = when (value) {
        // Numbers are truncated before the zero test, so 0.5 reads as false; string matching
        // ignores case and surrounding spaces.
        null -> null
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase()) {
            "1", "true", "yes" -> true
            "0", "false", "no" -> false
            else -> null
        }
        else -> null
    }

    /** `string[]` → List&lt;String&gt;：JSON 数组逐项、String 按 [split] 切分、单值包一项。 */
    fun asStringList(value: Any?, split: String?): List<String> = when (value) {
        // Every item goes through `asString`, so null and blank items are dropped; split pieces
        // are trimmed and empties removed: "a, b,,c" split on "," → [a, b, c].
        null -> emptyList()
        is JSONArray -> (0 until value.length()).mapNotNull { asString(value.opt(it)) }
        is List<*> -> value.mapNotNull { asString(it) }
        is String -> if (split.isNullOrEmpty()) listOfNotNull(asString(value)) else value
            .split(split)
            .mapNotNull { it.trim().ifEmpty { null } }
        else -> listOfNotNull(asString(value))
    }

    /**
     * 远端 id 归一：Int/Long/String → 字符串，null/空白串报错；**拒绝会丢失精度
     * 的浮点数**——非整型、非有限、绝对值超出可精确表示范围 (2^53) 均返回
     * `Err(ErrorCode.MISSING_FIELD)`（message 以 `ID_PRECISION_LOSS:` 开头）。
     */
    fun toRemoteId(value: Any?): Outcome<String> = when (value) {
        // A `Float` is widened and checked like a `Double`. A `Double` is accepted only if it is
        // finite, integral and strictly below 2^53 in magnitude: 12.0 → "12", 12.5 → error, and
        // 2^53 itself → error.
        null -> err("remoteId is null")
        is String -> value.trim().let { if (it.isEmpty()) err("remoteId is blank") else Outcome.Ok(it) }
        is Int -> Outcome.Ok(value.toString())
        is Long -> Outcome.Ok(value.toString())
        is Float -> toRemoteId(value.toDouble())
        is Double -> when {
            value.isFinite() && abs(value) < MAX_EXACT && value % 1.0 == 0.0 ->
                Outcome.Ok(value.toLong().toString()) // 安全可精确：整型浮点 → 去 .0
            else -> err("ID_PRECISION_LOSS: $value")
        }
        else -> err("unsupported id type: ${value::class.simpleName}")
    }

    /** 浮点精确表示整数的上界 (2^53)。 */
    private const val MAX_EXACT = 9_007_199_254_740_992.0

    /**
     * Every id failure, including an unsupported type, is reported as `MISSING_FIELD`.
     */
    private fun err(message: String): Outcome.Err = Outcome.Err(ErrorCode.MISSING_FIELD, message)

    /** [obj] 非空且含非 null 的 [key]。 */
    fun has(obj: JSONObject?, key: String): Boolean = obj != null && obj.has(key) && !obj.isNull(key)
}
