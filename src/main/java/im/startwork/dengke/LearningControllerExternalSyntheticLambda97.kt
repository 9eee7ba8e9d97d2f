/*
 * Keeps a controller, JSON data, an EntryAction, a list, an index, a VocabularyEntryState, a key,
 * a second list and a result callback. On a JSON response it calls
 * LearningController.onEntryActionResponse with them and the response.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningControllerExternalSyntheticLambda97(
    val controller: LearningController,
    val data: JSONObject,
    val action: LearningController.EntryAction,
    val items: List<*>,
    val index: Int,
    val state: VocabularyEntryState,
    val key: String,
    val entries: List<*>,
    val onResult: Function1<*, *>,
) : (JSONObject) -> Any? {
    /**
     * onResult is passed on untouched, because this class never calls it itself.
     */
    override fun invoke(response: JSONObject): Any? =
        LearningController.onEntryActionResponse(
            controller,
            data,
            action,
            items,
            index,
            state,
            key,
            entries,
            onResult,
            response,
        )
}
