/*
 * Provides the router shop web address, the default shop feature list, and a validator that
 * decides whether a JSON text may become a configuration snapshot. parseAppConfiguration checks
 * size, schema, revision and the shape of every value, and it returns the whole root object or
 * null.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONArray
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * Trailing slashes are removed first, so "x//" becomes "x/router?in=app".
 */
fun routerShopWebAddress(origin: String): String = origin.trimEnd('/') + "/router?in=app"

val routerShopFeatures: List<RouterShopFeature> = listOf(
    RouterShopFeature("star.fill", "学习积分换上网时间", "孩子做题得积分，兑换后设备自动联网，到时自动断开。"),
    RouterShopFeature("clock", "按时段管上网", "周一到周日每天单独设置可上网时段，时段外自动断网。"),
    RouterShopFeature("nosign", "拦截指定的应用和网站", "内置常用应用，打开开关即可拦截，也可以添加指定网址。"),
    RouterShopFeature("tv", "电视也能管", "可以拦截电视上的指定应用，并限制电视的可用时段。"),
    RouterShopFeature("wifi", "全家设备都能管", "全局规则管路由器上的所有设备，需要例外的设备可以单独设置。"),
)

fun parseAppConfiguration(text: String): JSONObject? {
    // The limit counts UTF-8 bytes, not characters.
    if (text.encodeToByteArray().size > 16384) return null
    val root = try { JSONObject(text) } catch (_: Throwable) { return null }
    // schemaVersion must equal 1 numerically, so 1.0 is accepted.
    if ((root.opt("schemaVersion") as? Number)?.toDouble() != 1.0) return null
    val revision = (root.opt("revision") as? Number)?.toDouble() ?: return null
    // revision must be a non-negative whole number (3.5 is rejected). It is only checked here.
    if (!revision.isFinite() || revision < 0 || revision % 1 != 0.0) return null
    // 优先读取 values，缺失时回退到旧字段 flags。
    val values = root.optJSONObject(if (root.has("values")) "values" else "flags") ?: return null
    if (values.keySet().size > 100) return null
    // Each key is dotted segments that start with a letter. "ui.catalogGradeNames" passes, while
    // "1a" and "a..b" fail.
    if (values.keySet().any { !it.matches(Regex("[a-zA-Z][a-zA-Z0-9_-]*(\\.[a-zA-Z][a-zA-Z0-9_-]*)*")) || it.length > 80 }) return null
    var count = 0
    // count is shared across all values, capping the total nodes at 2048 and the nesting depth at
    // 8. Nested object keys are also limited to 80 characters.
    fun supported(value: Any?, depth: Int): Boolean {
        count += 1
        if (count > 2048 || depth > 8) return false
        return when (value) {
            is JSONObject -> value.keySet().all { it.length <= 80 && supported(value.opt(it), depth + 1) }
            is JSONArray -> (0 until value.length()).all { supported(value.opt(it), depth + 1) }
            is Number -> value.toDouble().isFinite()
            else -> true
        }
    }
    // The whole root is returned, so callers read values or flags from it again.
    return root.takeIf { values.keySet().all { supported(values.opt(it), 0) } }
}
