/*
 * Builds parent-facing reference answer text for a question, or null without an answer object.
 * Kinds are checked in order: math, interactive, text, word order, then choice.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal fun parentReferenceAnswer(question: JSONObject): String? {
    val answer = question.optJSONObject("answer") ?: return null
    if (question.has("math")) return answer.strings("acceptedTexts").joinToString(" / ") { LearningMath.describe(question, it, true) }
    val options = question.objects("options")
    if (question.has("interaction")) return resultAnswerText(question, answer, true)
    if (question.optString("type") == "text") return answer.strings("acceptedTexts").joinToString(" / ")
    if (question.optString("type") == "wordOrder") {
        // Keeps the answer's ID order and skips IDs with no matching option.
        return answer.strings("optionIDs").mapNotNull { id -> options.firstOrNull { it.optString("id") == id }?.optString("text") }.joinToString(" ")
    }
    // Choices follow the options' order, not the answer's.
    return options.filter { it.optString("id") in answer.strings("optionIDs") }.joinToString("、") { it.optString("text") }
}

/*
 * Runs the parent-side course browser. open() takes the library's selected course detail and moves
 * through a fixed set of pages: contents or word list, lesson, question list, question, study
 * items, study item and material. back() walks that chain in reverse to the page it was opened
 * from. Every action first checks that the session still matches the reward owner, parent access,
 * an expected page and the library's selected course id and enrolled version, and otherwise
 * returns silently. Selections are compared by reference against the lists held here, so callers
 * must pass objects taken from them. generation and version feed identity tokens that let a drawn
 * surface detect that it is stale.
 */
class LearningParentContents(
    private val model: LearningController,
    private val library: LearningParentLibrary,
) {
    /**
     * Pages owned by this class. current, back and inCourseSheet all test membership here, so a
     * new page must be added for its actions to be accepted.
     */
    val pages = setOf(
        "parentCourseContents",
        "parentCourseWords",
        "parentCourseLesson",
        "parentCourseQuestions",
        "parentCourseQuestion",
        "parentCourseStudy",
        "parentCourseStudyItems",
        "parentCourseMaterial",
    )

    var course: JSONObject? = null
        private set
    /**
     * Bumped by reset and reauthenticate and folded into identity, so tokens from an earlier
     * session never match even when the same course and lesson are reopened.
     */
    private var generation = 0
    var item: JSONObject? = null
        private set
    var lesson: JSONObject? = null
        private set
    var material: JSONObject? = null
        private set
    /**
     * IDs of the outline groups shown expanded. open() seeds it with the outline's initial group,
     * and toggleUnit changes it.
     */
    var openUnits = emptySet<String>()
        private set
    /**
     * Lesson highlighted on the contents page. When it is empty, pickedOutlineLesson falls back to
     * currentOutlineLesson.
     */
    private var pickedLessonID = ""
    var practice = false
        private set
    var question: JSONObject? = null
        private set
    var questionNumber = 0
        private set
    var questions = emptyList<JSONObject>()
        private set
    internal val reading = ReadingUIState()
    /**
     * Reward owner captured at open(). current requires it to equal model.rewardOwner, while
     * reauthenticate compares only the part before its last '|'.
     */
    private var owner = ""
    /**
     * Page that open() was entered from. back() returns here from the contents or words page, and
     * reset() leaves it untouched.
     */
    private var returnPage = "parentCourseInfo"
    var items = emptyList<JSONObject>()
        private set
    var lessons = emptyList<JSONObject>()
        private set

    val inCourseSheet get() = returnPage == "parentCourse" && model.parent.page in pages
    /**
     * Joins every selection with '|', and missing parts print as null. For example, generation 3
     * on course c1 version 2 with nothing picked gives 3|c1|2|null|false|null|null|null.
     */
    val identity get() = "$generation|${course?.optString("id")}|${course?.optInt("version")}|${lesson?.optString("id")}|$practice|${question?.optString("id")}|${item?.optString("id")}|${material?.optString("id")}"
    /**
     * Adds version, so any navigate or repaint makes earlier tokens stale and surfaceCurrent
     * rejects clicks from a screen drawn before that change.
     */
    val surfaceIdentity get() = "$identity|${model.parent.rootPagingRevision}|$version"
    fun surfaceCurrent(expected: String) = current && expected == surfaceIdentity
    /**
     * True only while this session still matches the reward owner, parent access, a page in pages,
     * and the library's selected course id and enrolled version.
     */
    val current get() = owner == model.rewardOwner
        && model.parent.hasAccess
        && model.parent.page in pages
        && course?.optString("id") == library.selectedID
        && course?.optInt("version") == library.selected?.optInt("enrolledVersion")

    val vocabulary get() = course?.optString("mode") == "vocabulary"
    /**
     * Study items whose lessonIDs contain the open lesson's id.
     */
    val lessonItems get() = items.filter { lesson?.optString("id") in it.strings("lessonIDs") }
    val currentUnitID get() = course?.let { value ->
        ParentCourseOutline(value).currentGroup(learningSettings(value))?.id
    }
    private fun learningSettings(course: JSONObject) = model.courseState(course.optString("id"))
        .optJSONObject("learningSettings") ?: obj()
    val lessonMaterials get() = parentLessonMaterials(course ?: obj(), lesson ?: obj())
    /**
     * Picks one of three titles: the practice title when practice is set, a second title when the
     * lesson has practiceQuestions, otherwise the plain lesson list title.
     */
    val questionListTitle get() = if (practice) "练习题" else if (lesson?.has("practiceQuestions") == true) "挑战题" else "本课题目"
    /**
     * The lesson page numbers the lesson through ParentCourseOutline.number and uses 1 when no
     * lesson is set. The material page falls back to the kind title when the material's title is
     * empty.
     */
    val title get() = when (model.parent.page) {
        "parentCourseContents" -> "课程内容"
        "parentCourseStudy" -> item?.optString("title").orEmpty()
        "parentCourseStudyItems" -> "学一学"
        "parentCourseWords" -> "全部单词"
        "parentCourseQuestions" -> questionListTitle
        "parentCourseQuestion" -> "第 $questionNumber 题"
        "parentCourseMaterial" -> material?.let { it.optString("title").ifEmpty { parentMaterialKindTitle(it) } }.orEmpty()
        "parentCourseLesson" -> "第 ${lesson?.let { ParentCourseOutline(course ?: obj()).number(it) } ?: 1} 课"
        else -> "课程内容"
    }

    var version = 0
        private set

    /**
     * Clears every selection and bumps generation and version, so all outstanding identity tokens
     * go stale.
     */
    fun reset() {
        generation += 1
        owner = ""; course = null; lesson = null; question = null; item = null; material = null
        openUnits = emptySet(); pickedLessonID = ""; practice = false; questionNumber = 0
        questions = emptyList(); items = emptyList(); lessons = emptyList(); version += 1
    }
    /**
     * Lets a session survive a change of reward owner within the same scope. It passes only if the
     * owner's scope part still equals model.rewardScope and the other current checks hold. It then
     * adopts the new owner and bumps generation and version, so surfaces must be redrawn.
     */
    fun reauthenticate(): Boolean {
        val scope = owner.substringBeforeLast('|')
        if (scope != model.rewardScope || !model.parent.hasAccess || model.parent.page !in pages ||
            course?.optString("id") != library.selectedID ||
            course?.optInt("version") != library.selected?.optInt("enrolledVersion")
        ) return false
        model.stopSpeech()
        owner = model.rewardOwner
        generation += 1
        version += 1
        return true
    }
    fun repaint() { version += 1; model.parentChanged() }
    /**
     * Every page change stops speech and bumps version before switching page.
     */
    private fun navigate(page: String) { model.stopSpeech(); version += 1; model.parent.page = page; model.parentChanged() }

    fun open() {
        val detail = library.detail ?: return
        // Opens only from the course or course-info page, when the library is not busy and its
        // detail matches the selected id and enrolled version.
        if (!model.parent.allowed() || !model.parent.hasAccess || model.parent.page !in listOf("parentCourse", "parentCourseInfo") || library.busy ||
            detail.optString("id") != library.selectedID ||
            detail.optInt("version") != library.selected?.optInt("enrolledVersion")
        ) return
        val page = model.parent.page
        // reset() clears owner, so owner and returnPage must be set after it.
        reset()
        returnPage = page
        owner = model.rewardOwner
        val value = copyJSON(detail)
        course = value
        items = value.objects("studyItems")

        lessons = value.objects("lessons")
        openUnits = setOfNotNull(ParentCourseOutline(value).initialGroup(learningSettings(value))?.id)
        // Vocabulary courses start at the word list instead of the contents outline.
        navigate(if (vocabulary) "parentCourseWords" else "parentCourseContents")
    }

    fun currentOutlineLesson(outline: ParentCourseOutline, course: JSONObject): JSONObject? {
        val settings = learningSettings(course)
        val progress = settings.optJSONObject("lessonProgress")
        // Prefers lessonProgress.currentLessonID, then startLessonID, then the outline's first
        // lesson. It returns null only when the outline has no lessons.
        val currentID = progress?.optString("currentLessonID").orEmpty().ifEmpty {
            settings.optString("startLessonID")
        }
        return outline.lessons.firstOrNull { it.optString("id") == currentID } ?: outline.lessons.firstOrNull()
    }

    fun pickedOutlineLesson(outline: ParentCourseOutline, course: JSONObject): JSONObject? {
        val picked = outline.lessons.firstOrNull { it.optString("id") == pickedLessonID }
        return picked ?: currentOutlineLesson(outline, course)
    }

    fun pickOutlineLesson(expected: JSONObject, value: JSONObject, surface: String) {
        // Ignores a repeat pick of the same lesson, which would otherwise cause a needless
        // repaint.
        if (!surfaceCurrent(surface) || model.parent.page != "parentCourseContents" ||
            course !== expected ||
            lessons.none { it === value } ||
            pickedLessonID == value.optString("id")
        ) return
        pickedLessonID = value.optString("id")
        repaint()
    }

    fun toggleUnit(expected: JSONObject, id: String, surface: String) {
        if (!surfaceCurrent(surface) || model.parent.page != "parentCourseContents" ||
            course !== expected ||
            ParentCourseOutline(expected).groups.none { it.id == id && it.title != null }
        ) return
        // Only titled groups reach this line, because the check above rejects ids of untitled
        // groups.
        openUnits = if (id in openUnits) openUnits - id else openUnits + id
        repaint()
    }

    fun selectOutlineLesson(expected: JSONObject, value: JSONObject, surface: String) {
        if (!surfaceCurrent(surface)) return
        // Only lessons visible on screen count: those in untitled groups or in expanded units. The
        // search stops at the first reference match.
        ParentCourseOutline(expected).groups.forEach { group ->
            if (group.title == null || group.id in openUnits) {
                group.lessons.forEach { child ->
                    if (child === value) { selectLesson(expected, child); return@selectOutlineLesson }
                }
            }
        }
    }

    fun selectLesson(expected: JSONObject, value: JSONObject) {
        if (!current || course !== expected || vocabulary || model.parent.page != "parentCourseContents") return
        // The lesson must be found by reference in both the held lessons list and the outline
        // built from the expected course.
        if (lessons.none { it === value }) return
        if (ParentCourseOutline(expected).lessons.none { it === value }) return
        lesson = value; question = null; item = null; practice = false; navigate("parentCourseLesson")
    }

    fun listQuestions(expected: JSONObject, practice: Boolean = false) {
        if (!current || model.parent.page != "parentCourseLesson" || lesson !== expected) return
        // Practice lists exist only for lessons that carry practiceQuestions.
        if (practice && !expected.has("practiceQuestions")) return
        this.practice = practice
        questions = expected.objects(if (practice) "practiceQuestions" else "questions")
        question = null
        navigate("parentCourseQuestions")
    }

    fun listStudy(expected: JSONObject, surface: String) {
        if (!surfaceCurrent(surface) || model.parent.page != "parentCourseLesson" || lesson !== expected ||
            lessonItems.isEmpty()
        ) return
        item = null; material = null; navigate("parentCourseStudyItems")
    }

    fun openMaterial(expected: JSONObject, value: JSONObject, surface: String) {
        if (!surfaceCurrent(surface) || model.parent.page != "parentCourseLesson" || lesson !== expected ||
            lessonMaterials.none { it === value }
        ) return
        material = value; question = null; item = null
        // identity now includes the new material id, so the reading state is bound to the
        // selection being opened.
        reading.bind(identity)
        navigate("parentCourseMaterial")
    }

    fun selectQuestion(expected: JSONObject, value: JSONObject) {
        if (!current || model.parent.page != "parentCourseQuestions" || lesson !== expected) return
        val index = questions.indexOfFirst { it === value }
        if (index < 0) return
        question = value
        // questionNumber is 1-based, so the third question, at index 2, shows as 3.
        questionNumber = index + 1
        reading.bind(identity)
        navigate("parentCourseQuestion")
    }

    fun study(expected: JSONObject, value: JSONObject) {
        if (!current || model.parent.page != "parentCourseLesson" || lesson !== expected ||
            lessonItems.none { it === value }
        ) return
        item = value; navigate("parentCourseStudy")
    }

    fun readQuestion(expected: JSONObject) {
        if (current && model.parent.page == "parentCourseQuestion" && question === expected) {
            model.speak(expected.optString("spokenText"))
        }
    }

    fun readWord(expected: JSONObject) {
        if (!current || model.parent.page !in setOf("parentCourseWords", "parentCourseStudy", "parentCourseStudyItems") ||
            expected.optString("kind") != "vocabulary"
        ) return
        // Each page accepts only the words it lists: all items on the word page, the lesson's
        // items on the study list, and the open item on the study page.
        when (model.parent.page) {
            "parentCourseWords" -> if (items.none { it === expected }) return
            "parentCourseStudyItems" -> if (lessonItems.none { it === expected }) return
            else -> if (item !== expected) return
        }
        // Speaks the title and example on separate lines and drops blank parts.
        model.speak(listOf(expected.optString("title"), expected.optString("example")).filter(String::isNotBlank).joinToString("\n"))
    }

    fun playMaterial(expected: JSONObject) {
        if (!current || model.parent.page !in setOf("parentCourseQuestion", "parentCourseMaterial")) return
        val course = mediaSource() ?: return
        // Matches by string form against the materials from mediaSource, not by reference.
        if (course.objects("materials").none { it.toString() == expected.toString() }) return
        model.playAudio(expected, true)
    }

    fun mediaSource(): JSONObject? {
        if (!current) return null
        val course = course ?: return null
        // Media depends on the page. A question's materials are looked up by its materialIDs among
        // the course's materials. Study pages use each item's image asset, and any other page
        // gives an empty list.
        val materials = when (model.parent.page) {
            "parentCourseQuestion" -> {
                val ids = question?.strings("materialIDs").orEmpty()
                course.objects("materials").filter { it.optString("id") in ids }
            }
            "parentCourseMaterial" -> listOfNotNull(material)
            "parentCourseStudyItems" -> lessonItems.mapNotNull { it.studyAssetMaterial("image") }
            "parentCourseWords" -> items.mapNotNull { it.studyAssetMaterial("image") }
            "parentCourseStudy" -> listOfNotNull(item?.studyAssetMaterial("image"))
            else -> emptyList()
        }
        return obj(
            "courseID" to course.optString("id"),
            "version" to course.optInt("version"),
            "materials" to arr(materials),
        )
    }

    fun back(): Boolean {
        // Returns false so the caller can handle back for pages not owned here.
        if (model.parent.page !in pages) return false
        // Each page steps back one level. Contents and words, the top pages, return to returnPage.
        navigate(when (model.parent.page) {
            "parentCourseLesson" -> "parentCourseContents"
            "parentCourseQuestions", "parentCourseStudyItems" -> "parentCourseLesson"
            "parentCourseQuestion" -> "parentCourseQuestions"
            "parentCourseStudy", "parentCourseMaterial" -> "parentCourseLesson"
            else -> returnPage
        })
        return true
    }
}
