/*
 * Holds the state of a session that renames an enrolled course from the parent course pages.
 * open() snapshots the owner, course, page and current display title, and these plus a serial form
 * a key that UI callbacks must pass back, so callbacks from a closed or reopened session do
 * nothing. sync() ends the session once the snapshot stops matching the controller and library,
 * and otherwise reloads the baseline when no edit is pending. save() remembers the key and asks
 * the library to rename; didSave() closes only if that same session is still attached.
 */
package im.startwork.dengke

class LearningCourseNameEditor(
    private val model: LearningController,
    private val library: LearningParentLibrary,
) {
    var expanded = false
        private set
    /**
     * Bumped by open and reset, so a key from an earlier session never matches again.
     */
    private var serial = 0
    private var owner = ""
    private var courseID = ""
    private var page = ""
    private var requestIdentity = ""
    private var baseline = ""
    var name = ""
        private set

    val originalTitle: String
        get() {
            val course = library.selected ?: return ""
            val enrolled = course.optJSONObject("enrolledContent")
            // The enrolled content's title wins, falling back to the course title when it is
            // missing or empty.
            return (enrolled?.optString("title") ?: "").ifEmpty { course.optString("title") }
        }

    /**
     * True only while the snapshot taken by open still matches the current owner, page and
     * selected enrolled course.
     */
    private val attached: Boolean
        get() = courseID.isNotEmpty() && owner == model.rewardOwner &&
            model.parent.page == page && library.selectedID == courseID &&
            (library.selected?.optInt("enrolledVersion") ?: 0) > 0

    val visible: Boolean get() = attached && model.parent.hasAccess
    private val key: String get() = "$owner|$courseID|$serial"
    /**
     * Empty while hidden, and current rejects an empty expected value, so no action passes then.
     */
    val identity: String get() = if (visible) key else ""

    fun current(expected: String): Boolean =
        expected.isNotEmpty() && identity == expected

    val canEdit: Boolean get() = visible && library.canChange

    // Names are limited to 60 code points and may not contain control characters.
    val canSave: Boolean get() = canEdit &&
        name != baseline && name.codePointCount() <= 60 &&
        name.none { it.code < 32 || it.code == 127 }

    /**
     * restore clears the name instead of writing the original title.
     */
    val canRestore: Boolean get() = canEdit && name.trim().isNotEmpty() &&
        name.trim() != originalTitle

    fun open() {
        if (!library.canChange || model.parent.page !in listOf("parentCourse", "parentCourseInfo") ||
            (library.selected?.optInt("enrolledVersion") ?: 0) <= 0 || !model.parent.allowed()
        ) return
        model.dismissParentKeyboard()
        library.clearNameNotice()
        serial += 1
        owner = model.rewardOwner
        courseID = library.selectedID
        page = model.parent.page
        baseline = library.selected?.optString("displayTitle") ?: ""
        name = baseline
        expanded = false
        requestIdentity = ""
        model.parentChanged()
    }

    fun sync() {
        if (courseID.isEmpty()) return
        if (!attached) {
            reset()
            return
        }
        // Does not overwrite unsaved typing or a rename that is still in flight.
        if (library.busy || library.pending != null || name != baseline) return
        baseline = library.selected?.optString("displayTitle") ?: ""
        name = baseline
    }

    fun edit(value: String, expected: String = identity) {
        if (!current(expected) || !canEdit) return
        name = value
        model.parentLibraryInputChanged()
    }

    fun restore(expected: String) {
        if (current(expected) && canRestore) edit("", expected)
    }

    fun expand(expected: String, value: Boolean) {
        if (current(expected) && !library.busy) expanded = value
    }

    fun close(expected: String = identity) {
        if (!current(expected) || library.busy) return
        model.dismissParentKeyboard()
        reset()
        model.parentChanged()
    }

    fun save(expected: String = identity) {
        if (!current(expected) || !canSave || !model.parent.allowed()) return
        // Capturing the key here lets didSave ignore results that arrive after the session
        // changed.
        requestIdentity = identity
        library.requestName(courseID, name.trim())
    }

    fun didSave() {
        if (!attached || requestIdentity != key) return
        model.dismissParentKeyboard()
        reset()
    }

    /**
     * Bumping serial here invalidates every identity handed out before.
     */
    fun reset() {
        serial += 1
        owner = ""
        courseID = ""
        page = ""
        requestIdentity = ""
        baseline = ""
        name = ""
        expanded = false
    }
}
