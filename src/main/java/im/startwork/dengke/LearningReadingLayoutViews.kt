/*
 * The reading layout of a question that comes with a passage: the passage panel on top, sized by
 * the reading state (compact, regular or expanded, cycled by its button), and below it a scrolling
 * list with the question itself. The question is drawn by the caller's questionContent, which gets
 * the list's video viewport (none in this plain form).
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.List
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.View

@JvmName("renderReadingLayoutIn")
internal fun ViewContainer<*, *>.renderReadingLayout(
    m: LearningController,
    reading: ReadingSurface,
    state: ReadingUIState,
    quizWidth: () -> Float,
    quizHeight: () -> Float,
    readingVersion: () -> Int,
    contentVersion: () -> Int,
    inputVersion: () -> Int,
    writingPause: () -> Unit,
    questionContent: ViewContainer<*, *>.(StudyVideoViewport?) -> Unit,
) {
    state.bind(reading.identity)
    View {
        attr { flex(1f); width(quizWidth()); alignSelfCenter() }
        vbind({ readingVersion() to state.size }) {
            View {
                attr { height(state.size.height(quizHeight())); borderRadius(20f); backgroundColor(Design.skySoft); marginBottom(8f) }
                Scroller {
                    attr { flex(1f); padding(16f) }
                    reading.materials.forEach { material ->
                        if (material.optString("title").isNotEmpty()) label(material.optString("title"), 16f, Design.ink, true)
                        label(material.optString("text"), 18f)
                    }
                }
            }
            View {
                attr { minHeight(44f); alignSelfFlexEnd(); justifyContentCenter(); accessibility(state.size.action); accessibilityRole(AccessibilityRole.BUTTON) }
                uiText(state.size.action, 14f, Design.forest, true)
                event { click { state.resize(); writingPause() } }
            }
        }
        List {
            attr { flex(1f) }
            View {
                vbind({ contentVersion() to inputVersion() }) { questionContent(null) }
            }
        }
    }
}

/** The same layout drawn into parent. */
internal fun renderReadingLayout(
    parent: ViewContainer<*, *>,
    m: LearningController,
    reading: ReadingSurface,
    state: ReadingUIState,
    quizWidth: () -> Float,
    quizHeight: () -> Float,
    readingVersion: () -> Int,
    contentVersion: () -> Int,
    inputVersion: () -> Int,
    writingPause: () -> Unit,
    questionContent: ViewContainer<*, *>.(StudyVideoViewport?) -> Unit,
) = parent.renderReadingLayout(m, reading, state, quizWidth, quizHeight, readingVersion, contentVersion, inputVersion, writingPause, questionContent)
