/*
 * Manages a parent-side import session that turns uploaded material into course documents,
 * questions, materials and word lists, and exposes read-only state for the current import page.
 * `start` and `resume` reset the state, record the reward owner and an epoch snapshot, ask the
 * model for an ID and then open a native import session through `port`. Every async callback
 * checks the epoch, the owner, the page route or the session key before touching state, so replies
 * that arrive late are dropped. Each visible change goes through `changed`, which bumps `version`
 * and notifies the model.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningDocumentImport {
    /**
     * Pages that belong to the import flow; callbacks stop once the parent page leaves this set.
     */
    private val routes: Set<String>

    /**
     * Incremented on every `changed` call.
     */
    private var version = 0

    /**
     * Reward owner captured when a session starts; callbacks from another owner are ignored.
     */
    private var owner: String? = null

    private var session: String? = null

    /**
     * Sent as `importID` with every call made through `native`.
     */
    private var nativeSession: String? = null

    private var working = false

    /**
     * Empty means no draft is open, and `archiveDraft` then only runs its completion.
     */
    private var draftID = ""

    private var workingLabel = "正在识别资料…"

    private var exitPage = "parentCatalog"

    private var selectedID: String? = null

    private var words = listOf<JSONObject>()

    private var appendEditor: String? = null

    private var pages = listOf<JSONObject>()

    private var kind = ""

    private var notice = ""

    private var wordTitle = ""

    private var supplementalLessons = listOf<JSONObject>()

    private var documentID = ""
}
