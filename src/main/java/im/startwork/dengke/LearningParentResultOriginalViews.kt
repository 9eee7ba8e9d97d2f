/*
 * The original material of a parent history result (an audio, image or video that a result row
 * opened through LearningParentResult.viewMaterial), drawn on the parent timeline's original page.
 * An original question is drawn by renderOriginalQuestionLayout instead; anything without a
 * material shows a short notice.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.renderViewDidRemoved
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.List
import com.tencent.kuikly.core.views.View

internal fun ViewContainer<*, *>.renderResultOriginal(m: LearningController, original: JSONObject) {
    val material = original.optJSONObject("material")
    if (material == null) {
        parentCopy("原题暂不可用")
        return
    }
    val width = parentDetailBodyWidth(pager.pageData.pageViewWidth) - 32f
    parentPanel {
        View {
            attr { padding(16f) }
            parentCopy(material.optString("title").ifEmpty { resultMaterialTitle(material) }, 17f, Design.parentInk, true)
            when (material.optString("kind")) {
                "image" -> renderImageMaterial(m, material, original)
                "audio" -> standaloneListening(m, material, true, { width })
                // The video plays on a viewport of its own, as on the study material screen.
                "video" -> List {
                    val viewport = StudyVideoViewport(m, this, true)
                    attr { height(width * 9f / 16f + 24f) }
                    event {
                        scroll { viewport.scroll(it.offsetX, it.offsetY) }
                        renderViewDidRemoved { viewport.close() }
                    }
                    View { renderStudyVideo(m, material, viewport, { m.learningHistory.version }, false, width) }
                }
            }
        }
    }
}
