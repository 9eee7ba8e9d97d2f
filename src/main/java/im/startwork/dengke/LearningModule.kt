/*
 * Forwards NativePort calls to the native module DengkeLearning as JSON text, replacing a null
 * reply with ok=false.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.module.Module
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningModule : Module(), NativePort {
    override fun moduleName(): String = "DengkeLearning"

    override fun call(method: String, data: JSONObject, done: (JSONObject) -> Unit) {
        toNative(false, method, data.toString(), { done(it ?: obj("ok" to false)) }, false)
    }
}
