/*
 * The pages of the parent's course browser that renderParentCourseContents picks by page name:
 * the outline of units and lessons, one lesson with its sections and materials, the question list
 * of a lesson and one material. Every tap hands on to LearningParentContents, passing the objects
 * drawn here and the surface identity captured when the page was built, so a tap from a page that
 * has moved on is ignored there.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Units in outline order. A titled unit folds open and shut through toggleUnit; lessons of open
 * units and of the untitled group open the lesson page.
 */
internal fun ViewContainer<*, *>.renderParentOutline(m: LearningController, course: JSONObject) {
    val contents = m.parentLibrary.contents
    val surface = contents.surfaceIdentity
    val outline = ParentCourseOutline(course)
    contents.currentOutlineLesson(outline, course)?.let { current ->
        parentCopy("学到第 ${outline.number(current)} 课 · ${current.optString("title")}", 14f, Design.parent, true)
    }
    if (outline.lessons.isEmpty()) parentCopy("这门课还没有课时")
    outline.groups.forEachIndexed { index, group ->
        val heading = group.heading
        val open = heading == null || group.id in contents.openUnits
        if (heading != null) {
            View {
                attr {
                    flexDirectionRow(); alignItemsCenter(); minHeight(44f)
                    marginTop(if (index == 0) 4f else 16f); marginLeft(4f)
                    accessibility("$heading，${if (open) "收起" else "展开"}")
                    accessibilityRole(AccessibilityRole.BUTTON)
                }
                Text { attr { text(heading); fontSize(15f); fontWeightSemiBold(); color(Design.parentInk); flex(1f) } }
                uiText(if (open) "收起" else "展开", 13f, Design.parent)
                event { click { contents.toggleUnit(course, group.id, surface) } }
            }
        }
        if (open) {
            parentCoursePanel {
                group.lessons.forEachIndexed { position, lesson ->
                    if (position > 0) parentInspectionDivider()
                    parentOutlineLesson(outline, lesson) { contents.selectOutlineLesson(course, lesson, surface) }
                }
            }
        }
    }
}

/** The lesson's sections (study items, practice, challenge) and the materials its questions use. */
internal fun ViewContainer<*, *>.renderParentLesson(m: LearningController, course: JSONObject, lesson: JSONObject) {
    val contents = m.parentLibrary.contents
    val surface = contents.surfaceIdentity
    parentCopy(lesson.optString("title"), 17f, Design.parentInk, true)
    val sections = parentLessonEntries(course, lesson)
    if (sections.isEmpty()) parentCopy("这一课还没有内容")
    if (sections.isNotEmpty()) {
        parentInspectionCaption("本课内容", first = true)
        parentCoursePanel {
            sections.forEachIndexed { index, section ->
                if (index > 0) parentInspectionDivider()
                parentContentsRow(section.title, section.subtitle) {
                    when (section.id) {
                        "study" -> contents.listStudy(lesson, surface)
                        "practice" -> contents.listQuestions(lesson, practice = true)
                        else -> contents.listQuestions(lesson)
                    }
                }
            }
        }
    }
    val materials = contents.lessonMaterials
    if (materials.isNotEmpty()) {
        parentInspectionCaption("配套资料")
        parentCoursePanel {
            materials.forEachIndexed { index, material ->
                if (index > 0) parentInspectionDivider()
                parentContentsRow(material.optString("title").ifEmpty { parentMaterialKindTitle(material) }, parentMaterialKindTitle(material)) {
                    contents.openMaterial(lesson, material, surface)
                }
            }
        }
    }
}

/** The questions of the list the lesson page opened, numbered from 1; a row opens its question. */
internal fun ViewContainer<*, *>.renderParentQuestions(m: LearningController, lesson: JSONObject) {
    val contents = m.parentLibrary.contents
    if (contents.questions.isEmpty()) {
        parentCopy("没有题目")
        return
    }
    parentCoursePanel {
        contents.questions.forEachIndexed { index, question ->
            if (index > 0) parentInspectionDivider()
            val prompt = if (question.has("promptRuns")) objects(question, "promptRuns").joinToString("") { it.optString("text") }
            else question.optString("prompt")
            parentContentsRow("第 ${index + 1} 题 · ${questionTypeTitle(question)}", prompt) {
                contents.selectQuestion(lesson, question)
            }
        }
    }
}

/**
 * One material of the course: an image, a video on the page's video viewport, a listening card, or
 * a passage in the reading panel. A compact passage (under a question) starts folded.
 */
internal fun ViewContainer<*, *>.renderParentMaterial(
    m: LearningController,
    material: JSONObject,
    source: JSONObject,
    videoViewport: StudyVideoViewport?,
    videoVersion: () -> Int,
    compact: Boolean = false,
) {
    val contents = m.parentLibrary.contents
    val surface = contents.surfaceIdentity
    val width = parentDetailBodyWidth(pager.pageData.pageViewWidth)
    when (material.optString("kind")) {
        "image" -> renderImageMaterial(m, material, source)
        "video" -> if (videoViewport != null) renderStudyVideo(m, material, videoViewport, videoVersion, !compact, width - 32f)
        "audio" -> standaloneListening(m, material, true, { width - 32f }) { contents.surfaceCurrent(surface) }
        else -> readingPanel(
            material, pager.pageData.pageViewWidth >= 768f, contents.reading, true, { contents.repaint() }, m,
            videoVersion, !compact,
        ) { contents.surfaceCurrent(surface) }
    }
}

/** A tappable row with a title, an optional second line and a trailing arrow. */
private fun ViewContainer<*, *>.parentContentsRow(title: String, subtitle: String, action: () -> Unit) {
    View {
        attr {
            flexDirectionRow(); alignItemsCenter(); minHeight(56f)
            paddingLeft(16f); paddingRight(16f); paddingTop(12f); paddingBottom(12f)
            accessibility(if (subtitle.isEmpty()) title else "$title，$subtitle")
            accessibilityRole(AccessibilityRole.BUTTON)
        }
        View {
            attr { flex(1f); marginRight(12f) }
            Text { attr { text(title); fontSize(15f); fontWeightSemiBold(); color(Design.parentInk) } }
            if (subtitle.isNotEmpty()) Text { attr { text(subtitle); fontSize(12.5f); lines(2); color(Design.parentSoft); marginTop(2f) } }
        }
        uiText("›", 18f, Design.parentFaint)
        event { click { action() } }
    }
}
