/*
 * Adapts a LearningTrialSession to a plain function type, forwarding each draft and callback to
 * draftPreview.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

private class LearningTrialSessionSeedReadPreview(
    private val session: LearningTrialSession
) : (JSONObject, (JSONObject) -> Unit) -> Unit {
    override fun invoke(draft: JSONObject, then: (JSONObject) -> Unit) {
        session.draftPreview(draft, then)
    }
}
