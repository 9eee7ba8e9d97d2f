/*
 * Plays a vocabulary or sentence card as a short sequence of parts, the word and then its example
 * sentence. Each part uses recorded audio when the card has material for it, and speech synthesis
 * otherwise. A failed recording falls back to speaking the same text. After each part finishes,
 * the next is scheduled 250 ms later, and it only starts when poll runs, so callers must poll
 * regularly. Playback belongs to the identity that started it and stops once that identity
 * changes.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningStudyPlayback(
    port: NativePort,
    load: (JSONObject, (JSONObject) -> Unit) -> Unit,
    private val identity: () -> String,
    private val now: () -> Long,
    changed: () -> Unit,
    error: (String) -> Unit,
) {
    private data class Part(val text: String, val material: JSONObject?)

    private var owner = ""
    private var namespace = ""
    private var courseID = ""
    private var version = 0
    private var parts = listOf<Part>()
    private var index = 0
    private var active = false
    private var due: Long? = null

    /**
     * A successful utterance moves on to the next part; a failure ends the whole sequence because
     * speech has no further fallback.
     */
    private val speech = LearningSpeech(port, identity, changed, error, { success ->
        if (current()) if (success) advance() else { active = false; due = null }
    }, "cardSpeech")
    /**
     * The current() guard drops callbacks that arrive after stop or a change of identity.
     */
    private val audio = LearningAudio(port, load, identity, changed, { success ->
        if (current()) if (success) advance() else speech.play(parts[index].text)
    }, "cardRecording")

    private fun current() = active && owner == identity() && index in parts.indices

    fun stop() {
        active = false
        due = null
        parts = emptyList()
        owner = ""
        speech.stop()
        audio.stop()
    }

    fun play(namespace: String, courseID: String, version: Int, item: JSONObject, british: Boolean) {
        // Clearing state first makes callbacks still pending from the previous card fail
        // current().
        stop()
        if (item.optString("kind") !in listOf("vocabulary", "sentence")) return
        owner = identity()
        this.namespace = namespace; this.courseID = courseID; this.version = version
        val field = if (british) "pronunciationUK" else "pronunciationUS"
        val word = item.optString("title")
        val sentence = item.optString("example")
        val value = studyAssetMaterial(item, field)
        parts = (if (value == null) {
            listOf(Part(listOf(word, sentence).filter { it.isNotBlank() }.joinToString(". "), null))
        } else {
            listOf(Part(word, value)) + if (sentence.isBlank()) emptyList() else listOf(Part(sentence, studyAssetMaterial(item, "exampleAudio")))
        }).filter { it.text.isNotBlank() }
        index = 0
        active = parts.isNotEmpty()
        start()
    }

    private fun start() {
        if (!current()) return
        due = null
        parts[index].let { part ->
            if (part.material == null) speech.play(part.text) else audio.play(namespace, courseID, version, part.material)
        }
    }

    private fun advance() {
        if (!current()) return
        index += 1
        // For example, when the first of two parts ends at 1000, due becomes 1250; after the last
        // part, playback deactivates with nothing due.
        due = if (index in parts.indices) now() + 250 else run { active = false; null }
    }

    fun poll() {
        if (active && owner != identity()) { stop(); return }
        // start clears due, so each scheduled part fires only once.
        due?.let { if (now() >= it) start() }
        speech.poll()
        audio.poll()
    }
}
