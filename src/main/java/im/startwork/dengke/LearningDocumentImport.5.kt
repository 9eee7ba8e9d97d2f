/*
 * Manages a parent-side document import: viewing original page photos or their recognized words,
 * starting a blank or sample word list, and sending 1–5 pages for recognition, with a scan-pack
 * purchase check when commerce is enabled. Every async call through port or model captures
 * identity and a fresh request serial, and its callback does nothing unless both still match and
 * the page is still the expected one. Recognition runs recognize → requestRecognition (stores
 * pendingSend, may read the wallet and set a quote) → submitRecognition → native
 * readDocumentImport → imports/recognize. scanSelection, scanOperation and submittedScanPoints let
 * a repeated send of the same selection reuse its operation ID and point limit.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningDocumentImport(
    private val model: LearningController,
    private val port: NativePort,
) {
    /**
     * Holds the purchase quote built by requestRecognition; the same notice is also stored in
     * scanQuote with its point count.
     */
    private var confirmation: LearningNotice? = null

    private var originalShowsRecognition = false

    private var reviewed = false

    private var sampling = false

    private var selecting = false

    private var working = false

    private var draftID = ""

    private var draftFailure = ""

    private var returnPage: String? = null

    private var pages: List<JSONObject> = emptyList()

    private var kind = ""

    private var notice = ""

    private var originalID = ""

    private var recognizedWords: List<JSONObject> = emptyList()

    private var words: List<JSONObject> = emptyList()

    private var wordTitle = ""

    /**
     * Operation ID tied to scanSelection, reused when the same selection is submitted again.
     */
    private var scanOperation: String? = null

    private var scanSelection: String? = null
}
