/*
 * Edits one numeric course setting and writes the accepted value back through the library or
 * configuration. open records the owner, course and page at that moment, and visible compares them
 * with the live state each time it is read. identity adds a serial to that snapshot, so callers
 * must pass back the token they were given, and calls with an old token are ignored. reset
 * advances the serial, so any token from before a close, confirm or sync stops matching. sync
 * drops an editor whose context has changed.
 */
package im.startwork.dengke

/** Edits one numeric course setting, bound to the owner, course and page it was opened for. */
internal class LearningConfigurationNumberEditor(
    private val model: LearningController,
    private val library: LearningParentLibrary,
    private val configuration: LearningCourseConfiguration,
) {
    /**
     * Describes one editable setting; minimum and maximum are inclusive bounds checked by value.
     */
    data class Field(
        val key: String,
        val title: String,
        val minimum: Long,
        val maximum: Long,
        val unit: String,
        val hint: String,
    )

    var field: Field? = null
        private set
    var text: String = ""
        private set
    var expanded: Boolean = false
        private set
    /**
     * Counts openings and resets, so each session's identity differs from every earlier one, even
     * for the same owner, course and page.
     */
    private var serial = 0
    private var owner = ""
    private var courseID = ""
    private var page = ""

    // 9_007_199_254_740_991 is 2^53 - 1, the largest integer a double holds exactly.
    fun specification(key: String): Field? = when {
        // Conditions are tried in order and the first match wins; a null result makes open return
        // without doing anything.
        key == "assignmentCount" && library.assignments.canEditCount -> Field(
            key,
            "加学词数",
            1,
            9_007_199_254_740_991L,
            "个",
            "请输入至少 1 个。",
        )
        (configuration.inline || model.parent.page == "parentArrangement") && configuration.vocabulary && key in listOf("new", "words") -> Field(
            key,
            if (key == "new") "每日最多新词" else "每日最多复习",
            if (key == "new") 0 else 1,
            9_007_199_254_740_991L,
            "个",
            if (key == "new") "输入 0 可暂停新词。" else "请输入至少 1 个。",
        )
        // Needs a maximum above 1; with a maximum of 1 or less no field is offered for this key.
        key == "lessonQuestions" && configuration.inline && configuration.supportsLessonQuestionLimit && configuration.lessonQuestionMaximum > 1 -> Field(
            key,
            "每课挑战题数",
            1,
            configuration.lessonQuestionMaximum.toLong(),
            "题",
            "请输入 1～${configuration.lessonQuestionMaximum} 的整数。",
        )
        key == "reviewQuestions" && configuration.inline && configuration.supportsReviewCount && configuration.reviewCapacity > 1 -> Field(
            key,
            "到期复习题数",
            1,
            configuration.reviewCapacity.toLong(),
            "题",
            "请输入 1～${configuration.reviewCapacity} 的整数。",
        )
        model.parent.page == "parentSpeedrunSettings" && key == "threshold" -> Field(
            key,
            "开放条件",
            0,
            1_000,
            "项",
            "请输入 0～1000 的整数。",
        )
        // Offered only when the speedrun word scope is anything other than "all".
        model.parent.page == "parentSpeedrunSettings" && key == "limit" && configuration.speedrun.optString("wordScope") != "all" -> Field(
            key,
            "每轮最多",
            1,
            100,
            "题",
            "请输入 1～100 的整数。",
        )
        else -> null
    }

    /**
     * Calls specification again, so the editor counts as hidden once its key's conditions stop
     * holding, even if owner, course and page still match.
     */
    val visible: Boolean
        get() = this.field?.takeIf {
            owner == model.rewardOwner &&
                courseID == library.selectedID &&
                page == model.parent.page &&
                model.screen == "parent" &&
                model.parent.hasAccess
        }?.let { specification(it.key) } != null

    val identity: String
        get() = if (visible) "$owner|$courseID|$page|$serial" else ""

    /**
     * An empty token never matches, because identity is empty while the editor is hidden.
     */
    fun current(expected: String) = expected.isNotEmpty() && expected == identity

    /** The typed number, or null when it is not an integer within the field's range. */
    private val value: Long?
        get() {
            // Surrounding spaces are ignored. For the range 1 to 100, " 100 " gives 100, while
            // "101", "1.5" or "" give null.
            val number = text.trim().toLongOrNull() ?: return null
            val field = this.field ?: return null
            return if (number <= field.maximum && field.minimum <= number) number else null
        }

    val canConfirm: Boolean
        get() = visible && library.canChange && value != null

    fun open(key: String) {
        val nextField = specification(key) ?: return
        val assignmentEditor = key == "assignmentCount"
        // Does nothing while an editor is already visible, so an open session is never replaced.
        // Only assignmentCount skips the configuration.editable check.
        if (visible || !model.parent.allowed() || (!assignmentEditor && !configuration.editable)) return
        serial += 1
        owner = model.rewardOwner
        courseID = library.selectedID
        page = model.parent.page
        field = nextField
        text = when (key) {
            "assignmentCount" -> library.assignments.count
            "lessonQuestions" -> configuration.displayedLessonQuestions.toString()
            "reviewQuestions" -> configuration.displayedReviewQuestions.toString()
            else -> configuration.number(key)
        }
        // Every session starts collapsed.
        expanded = false
        model.parentChanged()
    }

    fun edit(expected: String, value: String) {
        // When the library cannot change, the typed text is left as it was.
        if (!current(expected) || !library.canChange) return
        text = value
        model.parentLibraryInputChanged()
    }

    fun expand(expected: String, value: Boolean) {
        if (current(expected)) expanded = value
    }

    fun close(expected: String) {
        if (!current(expected)) return
        model.dismissParentKeyboard()
        reset()
        model.parentChanged()
    }

    fun confirm(expected: String) {
        if (!current(expected) || !canConfirm || !model.parent.allowed()) return
        // The key and value are read here because the reset below clears field and text.
        val key = field!!.key
        val value = this.value ?: return
        model.dismissParentKeyboard()
        reset()
        // Only the two question branches call parentChanged here; the others leave any
        // notification to the method they call.
        when (key) {
            "assignmentCount" -> library.assignments.confirmCount(value)
            "lessonQuestions" -> {
                configuration.chooseLessonQuestions(value.toInt())
                model.parentChanged()
            }
            "reviewQuestions" -> {
                configuration.chooseReviewQuestions(value.toInt())
                model.parentChanged()
            }
            else -> configuration.confirmNumber(key, value.toString())
        }
    }

    fun sync() {
        // A hidden editor that still holds a field is cleared, so a later open is not blocked by
        // stale state.
        if (field != null && !visible) reset()
    }

    fun reset() {
        // Advancing the serial here invalidates every token handed out before the reset.
        serial += 1
        field = null
        text = ""
        owner = ""
        courseID = ""
        page = ""
        expanded = false
    }
}
