/*
 * Draws the screens of a course draft that a parent tries out through the trial session: the
 * draft overview ("draftExperience"), the lesson picker of the student view, one draft lesson, the
 * reference questions with their answers and the draft's resources. It also draws the notice that
 * marks a draft run inside the student column, and the draft's cancel and publish actions. Every
 * tap hands on to the controller's draft actions (openDraftLesson, draftStudent, draftPractice,
 * draftStudyList, draftReferences, draftReferenceQuestion, openDraftResources, draftMaterial,
 * toggleDraftDescription, leaveDraftStudent), which check again that the draft is still allowed.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.View

/**
 * True while a draft is open in the trial session and the parent runs it as the parent (not in
 * the student view): the page then marks the run with the draft notice, and practice keeps the
 * parent colours.
 */
internal fun showsDraftExperienceNotice(m: LearningController): Boolean {
    val trial = m.trialSession ?: return false
    return trial.draft != null && !trial.studentExperience
}

/**
 * The notice band of a draft run, in the same sun colour that the compact top bar takes. An empty
 * notice falls back to the general wording.
 */
internal fun ViewContainer<*, *>.renderDraftExperienceNotice(m: LearningController, notice: String) {
    val draftState = m.trialSession?.draft?.optString("state").orEmpty()
    View {
        attr {
            alignSelfStretch()
            backgroundColor(Design.sun)
            paddingLeft(20f)
            paddingRight(20f)
            paddingTop(12f)
            paddingBottom(12f)
        }
        uiText(if (draftState == "draft") "课程草稿试做" else "课程体验", 15f, Design.parentInk, true)
        View { attr { height(4f) } }
        uiText(
            notice.ifEmpty { "这里的作答只用于核对课程内容，不计分，也不会记入学员的学习记录。" },
            13f,
            Design.parentInk,
        )
    }
}

/**
 * Draws the draft screen that the controller is on. revisionOpen is true while a revision of a
 * published course is open in the editor; the overview then says so.
 */
internal fun ViewContainer<*, *>.renderDraftExperience(m: LearningController, revisionOpen: Boolean) {
    val trial = m.trialSession ?: return
    if (trial.draft == null) return
    when (m.screen) {
        "draftExperience" -> renderDraftOverview(m, trial, revisionOpen)
        "draftLessonPicker" -> renderDraftLessonPicker(m)
        "draftLesson" -> trial.draftLesson?.let { renderDraftLesson(m, trial, it) }
        "draftReferences" -> trial.referenceLesson?.let { renderDraftReferences(m, it) }
        "draftReferenceQuestion" -> trial.referenceQuestion?.let { renderDraftReferenceQuestion(it) }
        "draftResources" -> renderDraftResources(m, trial.draftResources)
        else -> Unit
    }
}

/**
 * The cancel action under the draft overview. It shows only for a draft that is still a draft,
 * outside the student view; the confirmation itself comes as the page's notice.
 */
internal fun ViewContainer<*, *>.renderDraftCancellationAction(source: LearningController) {
    val author = source.parentLibrary.author
    val cancellation = author.cancellation
    val draft = author.draft ?: return
    if (draft.optString("state") != "draft" || source.parentTrial.session?.studentExperience == true) return
    val published = draft.optInt("currentVersion", draft.optInt("baseVersion")) > 0
    View {
        attr { marginTop(8f); marginBottom(24f) }
        if (cancellation.failure.isNotEmpty()) parentCopy(cancellation.failure, 13f, Design.coral)
        parentAction(
            if (published) "取消这次修改" else "取消草稿",
            !cancellation.busy && !author.loading && !author.publishing,
            destructive = true,
        ) { cancellation.ask() }
    }
}

/** The publish button of a draft; the caller decides whether it is enabled and what it opens. */
internal fun ViewContainer<*, *>.renderDraftPublicationAction(
    m: LearningController,
    enabled: Boolean,
    action: () -> Unit,
) {
    val trial = m.trialSession ?: return
    // Catalog trials and the student view have nothing to publish.
    if (trial.catalogTrial || trial.studentExperience || trial.draft == null) return
    if (m.screen != "draftExperience") return
    View {
        attr { marginTop(16f) }
        parentAction("核对无误，去发布", enabled && trial.allowed(), primary = true) { action() }
    }
}

private fun ViewContainer<*, *>.renderDraftOverview(
    m: LearningController,
    trial: LearningTrialSession,
    revisionOpen: Boolean,
) {
    val course = m.course
    parentCopy(m.courseTitle(), 22f, Design.parentInk, true)
    if (revisionOpen) parentCopy("这是正在修改的新版本，核对后再发布。", 13f, Design.parent)
    val description = course.optString("description").trim()
    if (description.isNotEmpty()) {
        draftLink(if (trial.draftDescriptionExpanded) "收起课程介绍" else "课程介绍") { m.toggleDraftDescription() }
        if (trial.draftDescriptionExpanded) parentCopy(description, 14f)
    }
    if (!trial.catalogTrial) {
        draftLink(if (trial.draftHelpExpanded) "收起说明" else "怎样核对课程") { m.toggleDraftDescription(help = true) }
        if (trial.draftHelpExpanded) {
            parentCopy("逐课打开，看学习内容、做练习、查看挑战题与答案；也可以用学员的视角完整走一遍。试做不计分。", 13f)
        }
        parentAction("用学员视角体验", !m.busy, primary = true) { m.draftStudent() }
    }
    draftOutline(m) { lesson -> m.openDraftLesson(lesson) }
    val lessons = course.objects("lessons")
    if (!trial.catalogTrial || lessons.isEmpty()) {
        if (course.objects("studyItems").isNotEmpty()) parentAction("全部学习内容") { m.draftStudyList() }
    }
    val materials = course.objects("materials")
    if (materials.isNotEmpty() && !trial.catalogTrial) parentAction("课程资源（${materials.size}）") { m.openDraftResources(materials) }
}

private fun ViewContainer<*, *>.renderDraftLessonPicker(m: LearningController) {
    parentCopy("选择一课", 20f, Design.parentInk, true)
    draftOutline(m) { lesson -> m.openDraftLesson(lesson) }
    parentAction("结束学员视角") { m.leaveDraftStudent() }
}

private fun ViewContainer<*, *>.renderDraftLesson(
    m: LearningController,
    trial: LearningTrialSession,
    lesson: JSONObject,
) {
    val course = m.course
    parentCopy(lesson.optString("title"), 20f, Design.parentInk, true)
    val focus = draftLessonFocus(lesson)
    if (focus.isNotEmpty()) parentCopy("本课重点：$focus", 13f)
    parentCopy(draftLessonContents(course, lesson, trial.catalogTrial), 13f)
    val lessonID = lesson.optString("id")
    if (course.objects("studyItems").any { it.strings("lessonIDs").contains(lessonID) }) {
        parentAction("学习内容") { m.draftStudyList(lesson) }
    }
    val practice = lesson.practiceQuestions()
    if (practice.isNotEmpty()) {
        parentAction("练一练（${practice.size} 题）", !m.busy, primary = true) { m.draftPractice(practice, "draft|$lessonID") }
    }
    if (!trial.catalogTrial && lesson.objects("questions").isNotEmpty()) {
        parentAction("挑战题与答案") { m.draftReferences(lesson) }
    }
    // The lesson's resources are the course materials that its questions name.
    val materialIDs = (lesson.objects("questions") + practice).flatMap { it.strings("materialIDs") }.toSet()
    val materials = course.objects("materials").filter { materialIDs.contains(it.optString("id")) }
    if (materials.isNotEmpty() && !trial.catalogTrial) {
        parentAction("本课资源（${materials.size}）") { m.openDraftResources(materials) }
    }
}

private fun ViewContainer<*, *>.renderDraftReferences(m: LearningController, lesson: JSONObject) {
    parentCopy(lesson.optString("title"), 20f, Design.parentInk, true)
    parentCopy("挑战题与答案", 13f)
    lesson.objects("questions").forEachIndexed { index, question ->
        draftRow("第 ${index + 1} 题", question.optString("prompt")) { m.draftReferenceQuestion(question) }
    }
}

private fun ViewContainer<*, *>.renderDraftReferenceQuestion(question: JSONObject) {
    View {
        attr { backgroundColor(Color.WHITE); borderRadius(22f); padding(16f); marginBottom(12f) }
        parentCopy(question.optString("prompt"), 16f, Design.parentInk)
        question.objects("options").forEach { option ->
            parentCopy("${option.optString("id")}：${option.optString("text")}", 15f)
        }
        parentCopy("答案：" + importAnswerText(question, question.optJSONObject("answer")), 15f, Design.parent)
        parentCopy(question.optString("explanation"), 14f)
    }
}

private fun ViewContainer<*, *>.renderDraftResources(m: LearningController, materials: List<JSONObject>) {
    parentCopy("课程资源", 20f, Design.parentInk, true)
    if (materials.isEmpty()) parentCopy("这里还没有资源。", 14f)
    materials.forEach { material ->
        val kind = when (material.optString("kind")) {
            "image" -> "图片"
            "video" -> "视频"
            "audio" -> "音频"
            else -> "阅读材料"
        }
        draftRow(material.optString("title").ifEmpty { kind }, kind) { m.draftMaterial(material) }
    }
}

/** The draft outline: a heading for each section and a row for each of its lessons. */
private fun ViewContainer<*, *>.draftOutline(m: LearningController, open: (JSONObject) -> Unit) {
    val course = m.course
    val trial = m.trialSession?.catalogTrial == true
    draftOutlineSections(course).forEach { section ->
        parentCopy(section.heading, 15f, Design.parentDeep, true)
        section.lessons.forEach { lesson ->
            draftRow(
                "第 ${draftLessonNumber(course, lesson)} 课  " + lesson.optString("title"),
                draftLessonContents(course, lesson, trial),
            ) { open(lesson) }
        }
    }
}

private fun ViewContainer<*, *>.draftRow(title: String, detail: String, action: () -> Unit) {
    View {
        attr {
            backgroundColor(Color.WHITE)
            borderRadius(18f)
            paddingLeft(16f)
            paddingRight(16f)
            paddingTop(12f)
            paddingBottom(2f)
            marginBottom(8f)
            minHeight(56f)
            accessibility(title)
            accessibilityRole(AccessibilityRole.BUTTON)
        }
        parentCopy(title, 15f, Design.parentInk, true)
        parentCopy(detail, 13f)
        event { click { action() } }
    }
}

private fun ViewContainer<*, *>.draftLink(title: String, action: () -> Unit) {
    View {
        attr {
            minHeight(44f)
            justifyContentCenter()
            accessibility(title)
            accessibilityRole(AccessibilityRole.BUTTON)
        }
        uiText(title, 14f, Design.parent, true)
        event { click { action() } }
    }
}
