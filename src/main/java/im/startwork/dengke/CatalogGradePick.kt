/*
 * Models a catalog grade filter that is chosen by age or by grade, and turns its stored string
 * back into a value.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

// 目录页的年级筛选：按年龄或按年级，存储为 "age:N" 或 "grade:N"。
data class CatalogGradePick(val byAge: Boolean, val value: Int) {
    val storage: String get() = (if (byAge) "age" else "grade") + ":$value"

    /**
     * An age maps to grades age-6 and age-5, kept within 1..12. So age 7 gives 1 and 2, while age
     * 6 gives only 1.
     */
    val grades: List<Int>
        get() = if (byAge) listOf(value - 6, value - 5).filter { it in 1..12 } else listOf(value)

    fun title(names: JSONObject?): String = if (byAge) "$value 岁" else catalogGradeName(value, names)

    companion object {
        fun parse(value: String): CatalogGradePick? {
            // Input with no number after the colon yields null, as does an age outside 6..18 or a
            // grade outside 1..12.
            val number = value.substringAfter(':').toIntOrNull() ?: return null
            return when (value.substringBefore(':')) {
                "age" -> number.takeIf { it in 6..18 }?.let { CatalogGradePick(true, it) }
                "grade" -> number.takeIf { it in 1..12 }?.let { CatalogGradePick(false, it) }
                else -> null
            }
        }
    }
}
