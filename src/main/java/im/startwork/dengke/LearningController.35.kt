/*
 * Drives navigation between the course, lesson page, study menu, study item and study material
 * screens, keeping the current screen name, selections, return targets and scroll offsets as
 * shared mutable state. Most entry points first check busy and the current screen, then stop
 * speech, increment navigationVersion, change the selection and screen, and call update(). Renders
 * hand back identity strings built from this state, and handlers rebuild them and ignore the call
 * on mismatch, so taps from an outdated render do nothing. Lessons come from the current course
 * or, for switchable challenge tasks, from the course version each task was saved against.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.layout.Frame
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class LearningController {
    private var busy = false
    /**
     * Incremented on every navigation step and embedded in studyNavigationIdentity and the
     * studyItem picker identity, so any navigation makes identities captured earlier stale.
     */
    private var navigationVersion = 0
    private lateinit var screen: String
    private val parentLibrary: LearningParentLibrary
    private val coursePicker: LearningCoursePicker
    /**
     * Keyed by "courseID:version", for example "c1:3", and read by savedChallengeLesson.
     */
    private val coursePackages = mutableMapOf<String, JSONObject>()
    private lateinit var course: JSONObject
    private lateinit var studyItem: JSONObject
    private lateinit var textAnswer: String
    private lateinit var selectedVocabularyActivity: String
    private lateinit var learningLessonID: String
    private var selectedLessonID: String? = null
    /**
     * Set by openLessonPage and consumed once by closeLessonPage.
     */
    private var lessonPageReturn: LessonPageReturn? = null
    private var choiceInputCourse: JSONObject? = null
    private var studySectionIndex: Int = 0
    private var studyMaterial: JSONObject? = null
    private var studyMaterialSource: JSONObject? = null
    private var studyMenuOffset: Float = 0f
    private var studySectionOffset: Float = 0f
    private lateinit var studyMaterialReturn: String
    private lateinit var studyReturn: String
    private lateinit var studyItemReturn: String
    private var studyPracticeReadingsExpanded: Boolean = false
    private var studyTranscriptExpanded: Boolean = false
    private var studyReadingsExpanded: Boolean = false

    /**
     * Looks the lesson up in the course version the task was saved against. choiceInputCourse is
     * used only when its id matches the current course and its version equals the task's;
     * otherwise the package for "courseID:version" is used. When neither has the lesson, a stub
     * holding the id and the task title is returned, with the id as the title if the title is
     * empty.
     */
    private fun savedChallengeLesson(task: JSONObject): JSONObject {
        val id = task.optString("lessonID")
        val version = task.optInt("version")
        val courseID = course.optString("id")
        val current = choiceInputCourse?.takeIf { course ->
            course.optString("id") == courseID && course.optInt("version") == version
        }
        val sameCourse = current ?: coursePackages["$courseID:$version"]
        return sameCourse?.objects("lessons")?.firstOrNull { it.optString("id") == id }
            ?: obj("id" to id, "title" to task.optString("title").ifEmpty { id })
    }

    internal fun challengeLesson(id: String): JSONObject? {
        // An empty id yields null; a lesson in the current course wins over a saved challenge
        // lesson.
        if (id.isEmpty()) return null
        return course.objects("lessons").firstOrNull { it.optString("id") == id }
            ?: switchableChallengeTasks().firstOrNull { it.optString("lessonID") == id }?.let(::savedChallengeLesson)
    }

    /**
     * Yields one pair per switchable task, in task order, so the option count always equals the
     * task count even when a lesson is missing from the current course.
     */
    private fun lessonPickerOptions(): List<Pair<JSONObject, JSONObject>> {
        val available = course.objects("lessons").associateBy { it.optString("id") }
        return switchableChallengeTasks().map { task ->
            // 优先使用当前课程中的课时；找不到时退用挑战任务保存的课时。
            (available[task.optString("lessonID")] ?: savedChallengeLesson(task)) to task
        }
    }

    /**
     * A picker is offered only when there are at least two options.
     */
    fun canChooseCourseLesson() = lessonPickerOptions().size > 1

    // 首页只显示其他待补课。
    fun otherMakeupLessons(): List<JSONObject> {
        // Vocabulary courses and the lesson-only home show no makeup lessons.
        if (course.optString("mode") == "vocabulary" || lessonOnlyHome) return emptyList()
        val current = courseChallenge().lessonID
        return lessonPickerOptions().mapNotNull { (lesson, task) ->
            lesson.takeIf {
                // Excludes the current challenge lesson; a task counts as makeup when canMakeup is
                // true or its phase is "makeup".
                it.optString("id") != current &&
                        (task.optBoolean("canMakeup") || task.optString("phase") == "makeup")
            }
        }
    }

    fun selectMakeupLesson(expectedCourse: JSONObject, id: String) {
        // Re-checks live state because the caller may hold an old course snapshot; the course is
        // compared by reference, so a reloaded course object is rejected even with identical
        // content.
        if (busy || screen != "course" || course !== expectedCourse ||
            otherMakeupLessons().none { it.optString("id") == id }
        ) return
        selectLesson(id)
    }

    private fun selectLesson(id: String) {
        // Reselecting the current lesson is a no-op and does not bump navigationVersion.
        if (id == selectedLessonID) return
        stopSpeech()
        navigationVersion++
        selectedLessonID = id
        update()
        warmQuestionContent(course.optString("id"))
    }

    internal fun chooseCourseLesson(anchor: () -> Frame) {
        if (screen != "course" || busy) return
        val options = lessonPickerOptions()
        val currentID = courseChallenge().lessonID
        // The initial index is the current lesson's position, or -1 when it is not among the
        // options.
        coursePicker.open(
            options.map { (lesson, task) -> courseLessonChoiceTitle(course, lesson, task) },
            options.indexOfFirst { it.first.optString("id") == currentID },
            anchor,
            closeDescription = "关闭课时菜单",
            sensitiveCount = true
        )
    }

    fun setVocabularyActivity(activity: String) {
        // Only "new" and "review" are accepted, and not while busy.
        if (listOf("new", "review").contains(activity) && !busy) {
            selectedVocabularyActivity = activity
            update()
        }
    }

    fun study() {
        if (!requireCourseInstallation() || busy) return
        stopSpeech()
        navigationVersion++
        studyPracticeReadingsExpanded = false
        // Records where leaving the study screen returns to.
        studyReturn = if (browsingSupplemental) "lessonContent" else "course"
        studyMenuOffset = 0f
        // Vocabulary courses with study items skip the study menu and open cards directly;
        // supplemental browsing always uses the study screen.
        if (browsingSupplemental || course.optString("mode") != "vocabulary" || studyItems().isEmpty()) {
            screen = "study"
            update()
        } else openCards(studyItems(), returnTo = "course")
    }

    fun studyLesson(id: String, returnTo: String = "directory") {
        // Only lessons of the current course are accepted; saved challenge lessons are not.
        if (busy || course.objects("lessons").none { it.optString("id") == id }) return
        studyMenuOffset = 0f
        stopSpeech()
        navigationVersion++
        studyPracticeReadingsExpanded = false
        selectedLessonID = id
        studyReturn = returnTo
        screen = "study"
        update()
    }

    internal fun openDirectoryLesson(id: String, identity: String) {
        if (!directoryIsCurrent(identity)) return
        openLessonPage(id)
    }

    // 学习情境快照来自尚未完成刷新的渲染，必须证明仍在同一界面。
    internal fun openLearningLesson(id: String, identity: String) {
        if (identity != learningSituationIdentity()) return
        // The id must still belong to the shown situation: it must equal learningLessonID on
        // lessonLearning, or be among the content's lesson IDs on contentLearning.
        val current = when (screen) {
            "lessonLearning" -> id == learningLessonID
            "contentLearning" -> id in learningContent()?.lessonIDs.orEmpty()
            else -> false
        }
        if (!current) return
        // Vocabulary courses open the study screen returning to the current screen; other courses
        // open the lesson page.
        if (course.optString("mode") == "vocabulary") studyLesson(id, screen)
        else openLessonPage(id)
    }

    private fun openLessonPage(id: String) {
        if (busy || course.optString("mode") == "vocabulary" ||
            course.objects("lessons").none { it.optString("id") == id }
        ) return
        stopSpeech()
        navigationVersion++
        lessonPageReturn = LessonPageReturn(selectedLessonID, screen)
        selectedLessonID = id
        screen = "course"
        update()
        warmQuestionContent(course.optString("id"))
    }

    private fun closeLessonPage(): String {
        // Without a saved origin this returns "courses"; otherwise it restores the earlier lesson
        // selection and clears the record, so a second close also returns "courses".
        val origin = lessonPageReturn ?: return "courses"
        selectedLessonID = origin.previousLessonID
        lessonPageReturn = null
        return origin.screen
    }

    internal fun studyContents() = StudyContents(
        items = studyItems(),
        lesson = currentLesson(),
        materials = course.objects("materials")
    )

    fun studyMaterials() = studyContents().materials

    internal fun presentedStudyMaterial(): JSONObject? {
        if (screen == "studyMaterial") return studyMaterial
        // Outside the material screen, a material comes only from the parent result, if it carries
        // one.
        return parentResultOriginal()?.optJSONObject("material")
    }

    internal fun studyNavigationIdentity(): String {
        // When a parent result carries a material, the identity follows the reading control and
        // result key instead of navigation state.
        parentResultOriginal()?.takeIf { it.optJSONObject("material") != null }?.let { result ->
            return "$readingControlIdentity|${result.optString("key")}"
        }
        // Any change in version, course, learning generation, lesson, screen, study item or
        // section index yields a different identity.
        return "$context|$navigationVersion|${course.optString("id")}|${course.optInt("version")}|" +
                "${learningGeneration()}|${currentLesson()?.optString("id")}|$screen|${studyItem.optString("id")}|" +
                studySectionIndex
    }

    internal fun studyNavigationCurrent(identity: String) =
        readerActive && !busy && identity == studyNavigationIdentity()

    internal fun studyScrollOffset(identity: String) = when {
        // A stale identity reads as 0 so the new view starts at the top.
        identity != studyNavigationIdentity() -> 0f
        screen == "study" -> studyMenuOffset
        screen == "studyItem" -> studySectionOffset
        else -> 0f
    }

    internal fun storeStudyScrollOffset(identity: String, offset: Float) {
        // Offsets are stored only for a current identity and only on the two scrolling screens.
        if (!studyNavigationCurrent(identity)) return
        when (screen) {
            "study" -> studyMenuOffset = offset
            "studyItem" -> studySectionOffset = offset
        }
    }

    internal fun toggleStudyPracticeReadings(identity: String) {
        if (screen == "study" && studyNavigationCurrent(identity)) {
            studyPracticeReadingsExpanded = !studyPracticeReadingsExpanded
            update()
        }
    }

    // 讲解入口列出课程素材；讲解内容页只提供当前讲解关联的素材。
    internal fun openStudyMaterial(
        material: JSONObject,
        identity: String = studyNavigationIdentity()
    ) {
        if (!studyNavigationCurrent(identity)) return
        // The material must be one listed on the current screen, matched by serialized JSON text.
        val current = when (screen) {
            "study" -> studyMaterials()
            "studyItem" -> linkedStudyPassages(studyItem)
            else -> emptyList()
        }.firstOrNull { it.toString() == material.toString() } ?: return
        openStudyMaterialSurface(current)
    }

    private fun openStudyMaterialSurface(
        material: JSONObject,
        source: JSONObject? = null
    ) {
        stopSpeech()
        navigationVersion++
        studyMaterialReturn = screen
        studyMaterial = copyJSON(material)
        studyTranscriptExpanded = false
        studyMaterialSource = source
        screen = "studyMaterial"
        update()
    }

    internal fun resetStudyTranscript() {
        studyTranscriptExpanded = false
    }

    internal fun toggleStudyTranscript(identity: String) {
        if (presentedStudyMaterial() == null || !studyNavigationCurrent(identity)) return
        studyTranscriptExpanded = !studyTranscriptExpanded
        update()
    }

    fun openStudyItem(item: JSONObject) {
        if (busy) return
        // Unsupported layouts report a failure and leave navigation unchanged.
        if (!supportedStudyBlocks(item)) {
            fail("这份讲解的排版暂未支持，请使用已支持的客户端阅读。")
            return
        }
        studySectionOffset = 0f
        stopSpeech()
        navigationVersion++
        studyItemReturn = screen
        studyItem = copyJSON(item)
        // A newly opened item starts at its first section, scrolled to the top, with readings
        // collapsed.
        studySectionIndex = 0
        studyReadingsExpanded = false
        screen = "studyItem"
        update()
    }

    internal fun studyItemSections() = studySections(studyItem)

    internal fun coursePickerIdentity(): String? {
        if (busy) return null
        // Null means no picker: while busy or on a screen without one.
        return when (screen) {
            "course" -> {
                // 菜单身份包含各选项标题，标题变化时菜单身份随之改变。
                "$screen|${challengeMenuOwner()}|" +
                    lessonPickerOptions().joinToString(separator = "|") { (lesson, task) ->
                        "${lesson.optString("id")}:${courseLessonChoiceTitle(course, lesson, task)}"
                    }
            }
            "parent" -> parentLibrary.catalogIdentity
                ?.takeIf { parentLibrary.showsGradePicker && parentLibrary.catalogSurfaceCurrent(it) }
            "task", "practice" -> if (readerActive && canEditAnswer()) {
                "$mathAnswerIdentity|$textAnswer"
            } else null
            "studyItem" -> "$context|$navigationVersion|$studyItem"
            else -> null
        }
    }

    internal fun selectCoursePickerOption(index: Int) {
        // The index means a lesson option on the course screen and a section on the studyItem
        // screen; an out-of-range lesson index is ignored.
        when (screen) {
            "course" -> lessonPickerOptions().getOrNull(index)?.let { (lesson, _) ->
                selectLesson(lesson.optString("id"))
            }
            "studyItem" -> selectStudySection(index)
        }
    }

    internal fun studySectionIdentity(): String {
        return "$context|${course.optString("id")}|${course.optInt("version")}|${studyItem.optString("id")}|$studySectionIndex"
    }

    fun selectStudySection(index: Int) {
        // Out-of-range indexes and the current section are ignored.
        if (
            busy || screen != "studyItem" ||
            index !in studyItemSections().indices || index == studySectionIndex
        ) return
        studySectionOffset = 0f
        stopSpeech()
        navigationVersion++
        studySectionIndex = index
        update()
    }

    internal fun chooseStudySection(anchor: (() -> Frame)? = null) {
        // The section picker opens only when the item has two or more sections.
        if (busy || screen != "studyItem" || studyItemSections().size < 2) return
        coursePicker.open(
            studyItemSections().map(StudySection::title),
            studySectionIndex,
            anchor,
            closeDescription = "关闭小节菜单"
        )
    }

}
