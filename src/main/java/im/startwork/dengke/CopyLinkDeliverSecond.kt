/*
 * Same forwarding as the first deliverer: the bound share flag, captured string, epoch and id go
 * with each JSON result to copyLinkDeliverFinished.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class CopyLinkDeliverSecond(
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
