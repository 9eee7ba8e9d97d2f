/*
 * Keeps a handwritten answer as a list of strokes, turns the strokes into text through the host's
 * recognizer, and saves strokes, prefix, text and language as a draft under draftKey. Strokes
 * arrive through beginStroke and endStroke, are saved by persist, and are recognized one request
 * at a time. The recognized suffix is appended to prefix and published as text. Text edits go
 * through AnswerTextEditing, which holds their undo history, and always discard the ink. Every
 * change bumps revision so that a late recognizer reply is ignored, and restore() must run before
 * replaceText will save anything.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONArray
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/** Owns the writing-answer canvas, serialized recognition, persistence and language choice. */
class AnswerInkSession(
    text: String,
    private val draftKey: String?,
    val canSelectLanguage: Boolean,
    language: String,
    private val host: InkHost,
    private val correctRecognized: (String) -> String = { it },
) {
    var text: String = text
        private set
    var language: String = language
        private set
    // Each stroke is a flat run of triples; the third value of every triple is the timestamp that
    // continuing and startRecognition shift.
    val strokes = mutableListOf<DoubleArray>()
    var isDrawing: Boolean = false
        private set
    var isRecognizing: Boolean = false
        private set
    var isRestoring: Boolean = false
        private set
    var needsRewrite: Boolean = false
        private set
    var canvasRevision: Int = 0
        private set
    var saveFailed: Boolean = false
        private set
    var onText: ((String) -> Unit)? = null
    var onChange: (() -> Unit)? = null

    // Recognized ink is appended to this; text edits and continueWriting set it to the current
    // text.
    private var prefix = text
    private val editing = AnswerTextEditing(text)
    // Set to false by useKeyboard, which makes startRecognition leave the ink pending.
    private var active = true
    private var stopped = false
    private var restored = false
    private var restoreFinished = false
    // True from beginStroke until a result is published; stop keeps the stored draft while this is
    // set.
    private var hasUnrecognizedInk = false
    // Only one recognize request runs at a time; a change made meanwhile is picked up when that
    // reply arrives.
    private var inFlight = false
    // Bumped by every change to ink, text or language; a recognizer reply is applied only if this
    // still matches the value sent with it.
    private var revision = 0
    // Any edit or stroke bumps this, and restore discards a loaded draft once it is non-zero.
    private var edits = 0
    // Numbers each save so that only the newest save's result can change saveFailed.
    private var saves = 0

    val blocksSubmission: Boolean
        get() = isDrawing || isRecognizing || isRestoring || needsRewrite
    val canContinueWriting: Boolean
        get() = !blocksSubmission && strokes.isNotEmpty() && !hasUnrecognizedInk
    val canDeleteText: Boolean
        get() = !blocksSubmission && editing.canDelete
    val canUndoTextEdit: Boolean
        get() = !blocksSubmission && editing.canUndo
    val canRedoTextEdit: Boolean
        get() = !blocksSubmission && editing.canRedo
    val canClearAnswer: Boolean
        get() = !isDrawing && !isRestoring && (text.isNotEmpty() || strokes.isNotEmpty())
    // Strokes are undone first; text history is reachable only when no ink is left.
    val canUndo: Boolean
        get() = (strokes.isNotEmpty() && !isDrawing && !isRestoring) ||
            (strokes.isEmpty() && canUndoTextEdit)

    fun restore() {
        // Runs only once, and without a draft key it just marks restoring as done.
        if (restored) return
        restored = true
        val key = draftKey ?: run {
            restoreFinished = true
            return
        }
        isRestoring = true
        notifyChange()
        host.loadInk(key) { raw ->
            isRestoring = false
            restoreFinished = true
            if (stopped) return@loadInk
            // Empty or malformed stored data gives a null draft.
            val draft = runCatching { if (raw.isNotEmpty()) JSONObject(raw) else null }.getOrNull()
            val restoredStrokes = draft?.optJSONArray("strokes")?.let { decodeStrokes(it) }.orEmpty()
            // The draft is dropped if anything was edited or drawn while it loaded, if its text no
            // longer matches the current text, or if no valid strokes survive decoding.
            if (edits != 0 || draft == null || draft.optString("text") != text || restoredStrokes.isEmpty()) {
                notifyChange()
                return@loadInk
            }
            prefix = draft.optString("prefix")
            // Only the two supported language codes are taken from the draft.
            if (canSelectLanguage && draft.optString("language") in listOf("en", "zh-Hani-CN")) {
                language = draft.optString("language")
            }
            // Puts the strokes on a new canvas and sends them to the recognizer against the
            // restored prefix.
            changeDrawing(restoredStrokes, replaceCanvas = true)
        }
    }

    fun replaceText(value: String) {
        if (value == text || stopped) return
        edits += 1
        // A pending request is voided only when there is ink or a request in flight.
        if (strokes.isNotEmpty() || inFlight) invalidate()
        text = value
        prefix = value
        editing.reset(value)
        strokes.clear()
        canvasRevision += 1
        hasUnrecognizedInk = false
        needsRewrite = false
        notifyChange()
        // No write is made before loading ends, so the stored draft isn't overwritten while it is
        // read; the bumped edit count still makes the loaded draft be dropped.
        if (restoreFinished) persist()
    }

    /** Deletes the last character from the editable answer. */
    fun deleteBackward() {
        if (!canDeleteText) return
        editing.deleteBackward()
        applyTextEdit()
    }

    fun insertSpace() { insertSymbol(" ") }

    /** Adds one fully formed symbol while remaining inside the editable answer model. */
    fun insertSymbol(value: String) {
        if (blocksSubmission) return
        editing.insert(value)
        applyTextEdit()
    }

    /** Clears the canonical answer; no persisted ink is presented as a restorable draft. */
    fun clearAnswer() {
        if (!canClearAnswer) return
        editing.clear()
        applyTextEdit()
    }

    fun undoTextEdit() {
        if (!canUndoTextEdit) return
        editing.undo()
        applyTextEdit()
    }

    fun redoTextEdit() {
        if (!canRedoTextEdit) return
        editing.redo()
        applyTextEdit()
    }

    private fun applyTextEdit() {
        // Voids any pending reply first, so stale ink cannot be published over the edited text.
        invalidate()
        edits += 1
        strokes.clear()
        canvasRevision += 1
        hasUnrecognizedInk = false
        needsRewrite = false
        text = editing.text
        prefix = text
        onText?.invoke(text)
        notifyChange()
        // Strokes were cleared, so this clears the stored draft.
        persist()
    }

    fun beginStroke() {
        if (stopped) return
        isDrawing = true
        hasUnrecognizedInk = true
        needsRewrite = false
        revision += 1
        // Counts as an edit, so a draft that finishes loading after drawing starts is dropped.
        edits += 1
        notifyChange()
    }

    fun endStroke(points: DoubleArray) {
        if (stopped) return
        isDrawing = false
        // Fewer than three values cannot form a point, so that input adds no stroke.
        if (points.size >= 3) strokes.add(continuing(points))
        hasUnrecognizedInk = strokes.isNotEmpty()
        revision += 1
        needsRewrite = false
        // Ink is saved before recognition, so it survives a failed or pending request.
        persist()
        if (strokes.isEmpty()) publish(prefix) else {
            isRecognizing = true
            startRecognition()
        }
        notifyChange()
    }

    fun cancelStroke() {
        if (!isDrawing) return
        isDrawing = false
        revision += 1
        // The strokes already kept are sent to the recognizer again, because beginStroke voided
        // the earlier request.
        if (strokes.isNotEmpty()) {
            isRecognizing = true
            startRecognition()
        } else {
            hasUnrecognizedInk = false
        }
        notifyChange()
    }

    private fun continuing(points: DoubleArray): DoubleArray {
        val previous = strokes.lastOrNull()?.lastOrNull()
        // Shifts the new stroke's timestamps so they follow the previous stroke's last one.
        if (previous == null || points[2] > previous) return points
        // For example, a previous last time of 1000 and a new first time of 200 give a shift of
        // 850, so the new stroke starts at 1050.
        val shift = previous + 50 - points[2]
        return DoubleArray(points.size) { index -> if (index % 3 == 2) points[index] + shift else points[index] }
    }

    private fun changeDrawing(value: List<DoubleArray>, replaceCanvas: Boolean) {
        strokes.clear()
        strokes.addAll(value)
        hasUnrecognizedInk = strokes.isNotEmpty()
        if (replaceCanvas) canvasRevision += 1
        revision += 1
        needsRewrite = false
        persist()
        if (strokes.isEmpty()) {
            invalidate()
            publish(prefix)
        } else {
            isRecognizing = true
            startRecognition()
        }
        notifyChange()
    }

    fun undo() {
        if (strokes.isEmpty()) {
            undoTextEdit()
            return
        }
        if (isDrawing || isRestoring) return
        // Drops the newest stroke and recognizes the rest again, starting from the same prefix.
        changeDrawing(strokes.dropLast(1), replaceCanvas = true)
    }

    fun clear() { isDrawing = false; changeDrawing(emptyList(), replaceCanvas = true) }

    fun continueWriting() {
        if (!canContinueWriting) return
        // Recognized text becomes the new prefix, so clearing publishes it unchanged and further
        // ink is appended after it.
        prefix = text
        clear()
    }

    fun useKeyboard() {
        active = false
        invalidate()
        needsRewrite = false
        notifyChange()
    }

    fun selectLanguage(value: String) {
        // The old request is voided before the switch, so a reply for the previous language is
        // never published.
        if (!canSelectLanguage || value == language || value !in listOf("en", "zh-Hani-CN")) return
        invalidate()
        language = value
        persist()
        resume()
    }

    fun retryRecognition() { needsRewrite = false; resume() }

    fun resume() {
        if (stopped) return
        active = true
        if (strokes.isNotEmpty()) {
            isRecognizing = true
            startRecognition()
        }
        notifyChange()
    }

    fun stop() {
        // Pending ink or an unfinished load keeps the stored draft; otherwise it is cleared. This
        // has to happen before stopped is set, because persist does nothing once stopped.
        val hasPendingPersistence = hasUnrecognizedInk || isRestoring
        onText = null
        onChange = null
        invalidate()
        if (!hasPendingPersistence) persist(clearing = true)
        stopped = true
    }

    private fun invalidate() { revision += 1; isRecognizing = false; isDrawing = false }

    private fun startRecognition() {
        if (inFlight || stopped || isDrawing) return
        // In keyboard mode, ink stays pending until resume() is called.
        if (!active) {
            isRecognizing = false
            return
        }
        if (strokes.isEmpty()) {
            isRecognizing = false
            publish(prefix)
            notifyChange()
            return
        }
        inFlight = true
        val requestRevision = revision
        // Only each stroke's first timestamp is checked; with starts 1050 and 1000, times are sent
        // as 50 and 0 onward.
        val epoch = strokes.minOf { it[2] }
        val rebased = strokes.map { stroke -> DoubleArray(stroke.size) { index -> if (index % 3 == 2) stroke[index] - epoch else stroke[index] } }
        host.recognize(language, rebased) { recognized ->
            inFlight = false
            if (stopped) return@recognize
            // A reply is used only if nothing changed since it was sent; a blank or null reply
            // after correction marks the ink for rewriting.
            if (requestRevision == revision && !isDrawing) {
                isRecognizing = false
                val suffix = recognized?.let(correctRecognized)
                if (suffix.isNullOrBlank()) {
                    needsRewrite = true
                } else {
                    publish(prefix + suffix)
                }
                notifyChange()
            } else if (!isDrawing && isRecognizing) {
                startRecognition()
            }
        }
    }

    private fun publish(value: String) {
        hasUnrecognizedInk = false
        // Text undo history is reset only when recognition actually changes the text.
        if (value != text) editing.reset(value)
        text = value
        onText?.invoke(value)
        persist()
    }

    private fun notifyChange() { onChange?.invoke() }

    private fun persist(clearing: Boolean = false) {
        val key = draftKey ?: return
        if (stopped) return
        val value = if (clearing || strokes.isEmpty()) {
            ""
        } else {
            val encoded = JSONArray()
            for (stroke in strokes) {
                val points = JSONArray()
                for (point in stroke) points.put(point)
                encoded.put(points)
            }
            obj("strokes" to encoded, "prefix" to prefix, "text" to text, "language" to language).toString()
        }
        val write = ++saves
        host.saveInk(key, value) { ok ->
            if (write != saves || stopped) return@saveInk
            // Only a change of outcome updates saveFailed, so listeners hear of it once per
            // change.
            if (saveFailed == ok) {
                saveFailed = !ok
                notifyChange()
            }
        }
    }

    companion object {
        private const val MAX_STROKES = 400
        private const val MAX_POINTS = 30000

        fun decodeStrokes(raw: JSONArray): List<DoubleArray> =
            buildList {
                // At most the first 400 entries are read; a non-array entry is skipped.
                for (i in 0 until minOf(raw.length(), MAX_STROKES)) {
                    val encoded = raw.optJSONArray(i) ?: continue
                    // Strokes of an invalid or over-limit size are skipped.
                    if (encoded.length() < 3 || encoded.length() % 3 != 0 || encoded.length() > MAX_POINTS) continue
                    val stroke = DoubleArray(encoded.length()) { encoded.optDouble(it) }
                    // A stroke with any NaN or infinite value is dropped whole.
                    if (stroke.none { it.isNaN() || it.isInfinite() }) add(stroke)
                }
            }
    }
}
