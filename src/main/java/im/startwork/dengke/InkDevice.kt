/*
 * The page's view of the device's handwriting: whether a board is offered at all, the state of
 * each recognition model as the native side last reported it, and the input mode the child last
 * chose. Every change bumps revision, which views read to redraw.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable

/** 设备的手写板：是否可用、各语言识别模型的状态，以及孩子选定的答题方式。 */
internal object InkDevice {
    var available = false
    var revision by observable(0)
    /** The mode the child chose, empty until a choice is made. */
    var storedMode = ""
        private set
    private var port: NativePort? = null
    // Language to state (idle, downloading, loading, ready, failed), as handwritingModels reports.
    private var states = JSONObject()

    /** Keeps the port and asks the native side for the current model states. */
    fun start(port: NativePort) {
        this.port = port
        port.call("handwritingModels", JSONObject()) { update(it.optJSONObject("states")) }
    }

    /** A null snapshot leaves no language ready. */
    fun update(states: JSONObject?) {
        this.states = states ?: JSONObject()
        revision += 1
    }

    fun ready(language: String): Boolean = states.optString(language) == "ready"

    /** Asks the native side to download and warm the model; its answer carries the new states. */
    fun prepare(language: String) {
        port?.call("handwritingPrepare", obj("language" to language)) { reply ->
            reply.optJSONObject("states")?.let { update(it) }
        }
    }

    fun choose(mode: String) {
        storedMode = mode
        revision += 1
    }
}
