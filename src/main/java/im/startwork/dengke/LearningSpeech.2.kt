/*
 * Chooses a speech language for text, splits long text into pieces for the engine, and maps speech
 * states to user-facing error messages.
 */
package im.startwork.dengke

private const val generalSpeechError = "系统朗读暂不可用，请检查语音服务。"

private const val englishVoiceUnavailable = "此设备没有可用的英语语音。请重试下载语音。"

/**
 * Any state other than "englishVoiceUnavailable" maps to the general message.
 */
internal fun speechErrorMessage(state: String): String = when (state) {
    "englishVoiceUnavailable" -> englishVoiceUnavailable
    else -> generalSpeechError
}

/**
 * Recognizes exactly the two messages that speechErrorMessage can return.
 */
internal fun isSpeechErrorMessage(message: String): Boolean = message == generalSpeechError || message == englishVoiceUnavailable

/**
 * Counts runs of ASCII and accented Latin letters as words. The ranges skip U+00D7 and U+00F7.
 */
private val latinSpeechWords = "[a-zA-Z\\u00C0-\\u00D6\\u00D8-\\u00F6\\u00F8-\\u024F]+".toRegex()

fun speechLanguage(text: String): String {
    var cjk = 0
    var index = 0
    while (index < text.length) {
        val high = text[index]
        val low = text.getOrNull(index + 1)
        // Surrogate pairs are decoded by hand, so each supplementary CJK ideograph counts once.
        val code = if (Character.isHighSurrogate(high) && low != null && Character.isLowSurrogate(low)) {
            index += 2
            0x10000 + ((high.code - 0xD800) shl 10) + (low.code - 0xDC00)
        } else {
            index++
            high.code
        }
        if (code in 0x3400..0x4DBF || code in 0x4E00..0x9FFF || code in 0xF900..0xFAFF ||
            code in 0x20000..0x2FA1F || code in 0x30000..0x323AF
        ) cjk++
    }
    // "你好 world" gives 2 ideographs and 1 word, so zh-CN. "Hi 你" ties at 1 each, which is still
    // zh-CN. Text with no ideographs is always en-US.
    return if (cjk > 0 && cjk >= latinSpeechWords.findAll(text).count()) "zh-CN" else "en-US"
}

fun speechChunks(text: String, maximum: Int = 3000): List<String> {
    require(maximum >= 2)
    val chunks = mutableListOf<String>()
    var start = 0
    while (start < text.length) {
        var end = minOf(start + maximum, text.length)
        // A surrogate pair is never split; that chunk becomes one char shorter. maximum ≥ 2 keeps
        // end past start, so the loop always advances.
        if (end < text.length && Character.isHighSurrogate(text[end - 1]) && Character.isLowSurrogate(text[end])) end--
        chunks.add(text.substring(start, end))
        start = end
    }
    return chunks
}
