package im.startwork.dengke

/** 答题输入档案对应的手写识别语言。 */
object InkLanguage {
    /**
     * Only chineseText is written in Chinese; English words and texts, numbers and formulas are
     * recognized with the English model.
     */
    fun of(profile: String): String = if (profile == "chineseText") "zh-Hani-CN" else "en"
}
