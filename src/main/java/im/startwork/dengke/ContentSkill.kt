/*
 * Derives display title and description from a skill id and level.
 */
package im.startwork.dengke

data class ContentSkill(
    val id: String,
    val level: String
) {
    /**
     * Several ids share one label; unknown ids get a generic one.
     */
    val title: String
        get() = when (id) {
            "listening" -> "听力"
            "reading", "readingComprehension" -> "阅读"
            "spelling", "dictation" -> "拼写"
            "grammar" -> "句子运用"
            "meaning" -> "认词"
            "wordOrder" -> "句子运用"
            "sentence" -> "句子运用"
            "calculation" -> "计算"
            else -> "相关练习"
        }

    /**
     * Two known levels become fixed phrases; others show unchanged.
     */
    val description: String
        get() = when (level) {
            "新学" -> "还没检验"
            "一般" -> "正在巩固"
            else -> level
        }
}
