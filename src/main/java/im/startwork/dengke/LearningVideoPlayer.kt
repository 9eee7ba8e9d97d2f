/*
 * Opens a video asset for a request and keeps at most one VideoSession per player, registering it
 * in a token map shared by all players so views can find it. prepare, videoStop and stop bump a
 * revision under the gate lock. Work posted to the main looper compares against that revision and
 * drops results from superseded requests. Sessions are created and torn down on the main thread,
 * while the asset is opened on whatever thread calls prepare.
 */
package im.startwork.dengke

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

class LearningVideoPlayer(private val app: Context, private val beforePlay: () -> Unit = {}) {
    private var session: VideoSession? = null
    private val gate = Any()
    // Bumped on every prepare/stop so callbacks posted for an older request can tell they are outdated.
    private val revision = AtomicInteger()
    // Request ID of the latest prepare, cleared by stop so that a videoStop carrying an older ID
    // cannot tear down a newer session.
    private val requested = AtomicReference("")
    @Volatile private var closed = false

    // Requires a non-blank requestID. Example: prepare A gets revision 1, then prepare B bumps it
    // to 2 before A's post runs, so A's callback closes its descriptor and reports ok=false.
    fun prepare(input: JSONObject, complete: (JSONObject) -> Unit) {
        val requestID = input.optString("requestID").also { require(it.isNotBlank()) }
        val id = synchronized(gate) {
            check(!closed)
            requested.set(requestID)
            revision.incrementAndGet()
        }
        // Clears the previous session first; this post and the one below run in order on the main
        // looper.
        Handler(Looper.getMainLooper()).post { stopSession() }
        val files = LearningVideoFiles(app)
        val descriptor = files.open(input.getString("scope"), input.getJSONObject("asset"))
        Handler(Looper.getMainLooper()).post {
            if (closed || id != revision.get()) {
                descriptor.close()
                complete(JSONObject().put("ok", false))
                return@post
            }
            session = VideoSession(app, requestID, descriptor, beforePlay).also { sessions[it.token] = it }
            complete(session!!.state())
        }
    }

    fun call(method: String, input: JSONObject, complete: (JSONObject) -> Unit) {
        Handler(Looper.getMainLooper()).post {
            if (method == "videoStop") {
                val reset = synchronized(gate) {
                    // An empty requestID always stops, and a non-empty one stops only when it
                    // matches the latest prepare.
                    val stale = input.optString("requestID").isNotEmpty() && input.optString("requestID") != requested.get()
                    if (stale) return@synchronized false
                    revision.incrementAndGet()
                    requested.set("")
                    true
                }
                if (reset) stopSession()
                complete(JSONObject().put("ok", true).put("requestID", input.optString("requestID")).put("state", "stopped"))
                return@post
            }
            // A call with any other requestID sees no session and gets a stopped state back.
            val current = session?.takeIf { it.requestID == input.optString("requestID") }
            if (method == "videoControl" && current != null) {
                val action = input.optString("action")
                current.control(action, input.optInt("positionMS"))
            }
            val value = current?.state() ?: JSONObject().put("ok", false).put("requestID", input.optString("requestID")).put("state", "stopped")
            complete(value)
        }
    }

    fun pause() { Handler(Looper.getMainLooper()).post { session?.pause() } }
    fun stop() { synchronized(gate) { requested.set(""); revision.incrementAndGet() }; Handler(Looper.getMainLooper()).post { stopSession() } }
    fun close() { closed = true; stop() }

    private fun stopSession() { session?.let { sessions.remove(it.token); it.close() }; session = null }

    companion object {
        /**
         * Shared by every player instance; views resolve a videoToken through find.
         */
        private val sessions = mutableMapOf<String, VideoSession>()
        internal fun find(token: String): VideoSession? = sessions[token]
        fun pauseAll() = sessions.values.toList().forEach { it.pause() }
    }
}
