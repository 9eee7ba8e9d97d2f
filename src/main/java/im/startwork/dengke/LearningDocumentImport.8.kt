/*
 * Turns recognized vocabulary entries into editable word objects, checks and merges them, and
 * routes the parent UI between pages for an import session. Raw entries flow through receiveWords,
 * which validates sizes, normalizes text, merges duplicates for review, then asks the native port
 * for stable IDs before filling the review state or appending directly. Every asynchronous
 * callback captures the current identity and a request number and does nothing once either has
 * moved on, so only the newest operation can change state. Discarding a draft and leaving during
 * recognition both finish through exit, which picks the next page.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class LearningDocumentImport(
    private val model: LearningController,
    private val library: LearningParentLibrary,
    private val port: NativePort,
) {
    private var session: String = ""

    private var draftID: String = ""

    private var working: Boolean = false

    private var workingLabel: String = ""

    private var recognizingDraft: Boolean = false

    private var pollGeneration: Int = 0

    private var polling: Boolean = false

    /**
     * Each asynchronous operation stores request + 1 here and its callbacks act only while the
     * value still matches, so a newer request makes older responses inert.
     */
    private var request: Int = 0

    private var exitPage: String = ""

    private var originalsOnly: Boolean = false

    private var recognizedWords: List<JSONObject> = emptyList()

    private var words: List<JSONObject> = emptyList()

    private var wordCourseID: String = ""

    private var reviewedWordIDs: Set<String> = emptySet()

    private var reviewed: Boolean = false

    private var selectedWords: Set<String> = emptySet()

    private var documents: List<JSONObject> = emptyList()

    private var documentID: String = ""

    private var notice: String = ""
}
