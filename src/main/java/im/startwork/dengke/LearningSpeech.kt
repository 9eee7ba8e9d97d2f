/*
 * Plays text as speech through the native port, one chunk at a time, and reports progress through
 * caller callbacks. play resets state and sends the first chunk. The caller must keep calling
 * poll, which asks for the current request's state, moves on to the next chunk when one completes,
 * and finishes on the last chunk, an error or a stop. sequence acts as a generation counter, so
 * each stop invalidates port replies still in flight. Every reply is also checked against the
 * owner identity captured when playback started.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningSpeech(
    private val port: NativePort,
    private val identity: () -> String,
    private val changed: () -> Unit,
    private val error: (String) -> Unit,
    private val ended: (Boolean) -> Unit = {},
    private val requestPrefix: String = "speech"
) {
    // An empty requestID means nothing is playing.
    var requestID = ""
        private set
    val revision: Long
        get() = sequence
    private var sequence = 0L
    private var owner = ""
    private var sources = setOf<String>()
    private var chunks = listOf<String>()
    private var part = 0
    private var language = "en-US"
    private var allowVoiceDownload = true
    private var polling = false

    // True only while speaking for the current identity, and only for one of the source strings
    // passed to play.
    fun active(value: String): Boolean =
        requestID.isNotEmpty() && value in sources && owner == identity()

    fun stop() {
        // Bumping sequence makes every pending speak or speechState reply fail its generation
        // check.
        sequence += 1
        requestID = ""
        sources = emptySet()
        chunks = emptyList()
        // Clearing polling here lets the next poll after a new play send a fresh request.
        polling = false
        port.call("stopSpeech", obj()) {}
    }

    fun play(value: String, originals: List<String> = listOf(value), allowVoiceDownload: Boolean = true) {
        if (value.isBlank()) return
        // Stopping first drops the previous playback and its callbacks before the new state is
        // set.
        stop()
        owner = identity()
        sources = originals.toSet()
        chunks = speechChunks(value)
        part = 0
        language = speechLanguage(value)
        this.allowVoiceDownload = allowVoiceDownload
        start()
        changed()
    }

    private fun start() {
        val generation = sequence
        val currentOwner = owner
        // With prefix "speech", sequence 3 and part 1, the ID is "speech3part1", so each chunk of
        // each playback has its own ID.
        val currentID = "${requestPrefix}${generation}part$part"
        requestID = currentID
        port.call(
            "speak",
            obj(
                "text" to chunks[part],
                "requestID" to currentID,
                "language" to language,
                "allowVoiceDownload" to allowVoiceDownload
            )
        ) { result ->
            if (generation != sequence || currentOwner != identity() || requestID != currentID) return@call
            // Only a failed speak is handled here. Progress after a successful start is found by
            // poll.
            if (!result.optBoolean("ok")) {
                requestID = ""
                sources = emptySet()
                chunks = emptyList()
                error(speechErrorMessage(result.optString("state")))
                changed()
                // error and changed run caller code that may stop playback or switch identity, so
                // the guard is checked again before ended reports failure.
                if (generation == sequence && currentOwner == identity()) ended(false)
            }
        }
    }

    fun poll() {
        if (requestID.isEmpty()) return
        // A new identity ends playback that another identity started.
        if (owner != identity()) {
            stop()
            changed()
            return
        }
        // At most one speechState request is outstanding at a time.
        if (polling) return
        val generation = sequence
        val currentID = requestID
        val currentOwner = owner
        polling = true
        port.call("speechState", obj("requestID" to currentID)) { result ->
            if (generation != sequence || currentID != requestID || currentOwner != identity()) return@call
            polling = false
            // A reply for a different request is dropped, but polling is already cleared, so the
            // next poll asks again.
            if (result.optString("requestID") != currentID) return@call
            val state = result.optString("state")
            val ok = result.optBoolean("ok") && state != "error" && state != "englishVoiceUnavailable"
            // If there are 3 chunks, a completed part 0 moves to part 1 under a new request ID,
            // and only a completed part 2 ends playback.
            if (ok && state == "complete" && part < chunks.lastIndex) {
                part += 1
                start()
                return@call
            }
            if (!ok || state == "complete" || state == "stopped") {
                requestID = ""
                sources = emptySet()
                chunks = emptyList()
                if (!ok) error(speechErrorMessage(state))
                changed()
                // ended gets true only when the last chunk completes, and false on an error or a
                // stop.
                if (generation == sequence && currentOwner == identity()) ended(ok && state == "complete")
            }
        }
    }
}

/*
 * Chooses a speech language for text, splits long text into pieces for the engine, and maps speech
 * states to user-facing error messages.
 */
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
