/*
 * Captures flags, texts, a JSON payload and two callbacks, then forwards them with the received
 * view to learningCatalogLambda108.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.DivView

class LearningCatalogViewsKtExternalSyntheticLambda108(
    private val enabled: Boolean,
    private val selected: Boolean,
    private val title: String,
    private val subtitle: String,
    private val expanded: Boolean,
    private val visible: Boolean,
    private val payload: JSONObject,
    private val onTap: () -> Unit,
    private val onLongTap: () -> Unit
) : (Any?) -> Any? {
    /**
     * Any argument that is not a DivView, null included, makes the cast throw.
     */
    override fun invoke(view: Any?): Any? = learningCatalogLambda108(
        enabled,
        selected,
        title,
        subtitle,
        expanded,
        visible,
        payload,
        onTap,
        onLongTap,
        view as DivView,
    )
}
