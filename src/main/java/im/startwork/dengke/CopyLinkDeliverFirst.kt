/*
 * Callback that holds a share flag, captured string, epoch and id, and passes them with each
 * delivered JSON result to copyLinkDeliverFinished.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class CopyLinkDeliverFirst(
    private val reports: LearningReports,
    private val share: Boolean,
    private val captured: String,
    private val epoch: Int,
    private val id: Int
) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) =
        copyLinkDeliverFinished(
            reports,
            share,
            captured,
            epoch,
            id,
            json
        )
}
