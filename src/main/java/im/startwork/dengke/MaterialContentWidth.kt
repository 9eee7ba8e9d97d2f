/*
 * Binds a material, controller and container so that renderStudyMaterialContentWidth is
 * recomputed on every invocation.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class MaterialContentWidth(
    private val material: JSONObject,
    private val controller: LearningController,
    private val container: ViewContainer<*, *>,
) : () -> Float {
    override fun invoke() = renderStudyMaterialContentWidth(material, controller, container)
}
