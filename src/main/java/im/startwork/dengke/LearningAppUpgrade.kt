/*
 * Keeps the app-upgrade state for one signed-in account and one server origin, and drives the
 * native side through `port` calls. `syncSession` resets everything and bumps `epoch` when the
 * account or origin changes. `check` fetches `/v1/app-upgrade`, validates the reply and stores it,
 * then hands it to `present`. `present` asks native storage whether this version was already
 * handled before showing it, unless the check was manual or the update is forced. The `epoch` and
 * `presentation` counters make late replies from superseded requests do nothing.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class LearningAppUpgrade(
    private val port: NativePort,
    private val origin: () -> String,
    private val inAbout: () -> Boolean,
    private val changed: () -> Unit,
    private val nowMillis: () -> Long,
) {
    private var account = ""
    private var scope = ""
    private var epoch = 0
    private var update: JSONObject? = null
    private var latestUntil: Long? = null
    private var lastForeground: Long? = null
    private var loading = false
    private var manual = false
    private var presentation = 0

    val supported get() = ClientIdentity.platform == "android" || ClientIdentity.platform == "harmony"
    val available get() = scope == origin() && update != null

    fun syncSession(owner: String, active: Boolean) {
        val currentOrigin = origin()
        // A reset happens when the owner changes, or when a signed-in owner's origin differs from
        // the stored `scope`.
        if (owner != account || owner.isNotEmpty() && scope != currentOrigin) {
            account = owner
            if (supported) {
                scope = currentOrigin; epoch += 1; lastForeground = null; loading = false
                manual = false; update = null; latestUntil = null
                port.call("dismissAppUpgrade", obj()) {}
            }
            if (active) check(false)
        }
    }

    fun check(fromAbout: Boolean = false) {
        val currentOrigin = origin()
        if (account.isEmpty() || !supported || currentOrigin != scope) return
        if (fromAbout && !inAbout()) return
        if (fromAbout && available) { present(update!!, true); return }
        // For one minute after a reply with no update, a check from About only shows the
        // up-to-date toast and sends no request.
        if (fromAbout) latestUntil?.let { if (nowMillis() < it) { toast("当前已经是最新版本"); return } }
        if (!fromAbout) {
            val now = nowMillis(); val previous = lastForeground; lastForeground = now
            // Foreground checks are throttled to one every 300000 ms (5 minutes), except while the
            // stored update is forced, so a forced update is re-requested on every foreground.
            if (previous != null && now - previous < 5.toDuration(DurationUnit.MINUTES).inWholeMilliseconds && update?.optString("mode") != "force") return
        }
        // The manual flag sticks, so a check from About that arrives during an in-flight request
        // still gets progress feedback from that request's reply.
        manual = manual || fromAbout
        if (loading) return
        loading = true; val expected = epoch
        port.call("request", obj("url" to currentOrigin + "/v1/app-upgrade", "method" to "GET")) { reply ->
            if (expected != epoch || currentOrigin != origin()) return@call
            loading = false
            val showProgress = manual && inAbout(); manual = false
            val document = runCatching { JSONObject(reply.optString("body")) }.getOrNull()
            // The reply must contain an `update` key. A null value means no update. Otherwise it
            // needs a known mode, an https URL, a non-blank version and notes, and a positive
            // build.
            val rule = document?.optJSONObject("update"); val shapeOK = document != null && document.has("update") && (document.opt("update") == null || rule != null && rule.optString("mode") in setOf("silent", "prompt", "force") && rule.optString("url").startsWith("https://") && rule.optString("version").isNotBlank() && rule.optInt("build") > 0 && rule.optString("notes").isNotBlank())
            // Clearing `lastForeground` lets the next foreground check retry at once instead of
            // waiting out the 5-minute throttle.
            if (reply.optInt("status") != 200 || !shapeOK) { lastForeground = null; if (showProgress) toast("暂时无法检查更新，请稍后重试"); return@call }
            latestUntil = if (rule == null) nowMillis() + 1.toDuration(DurationUnit.MINUTES).inWholeMilliseconds else null
            update = rule
            // Silent updates are shown only on a manual check; otherwise any open upgrade UI is
            // dismissed.
            if (rule != null && (showProgress || rule.optString("mode") != "silent")) present(rule, showProgress) else { port.call("dismissAppUpgrade", obj()) {}; if (showProgress && rule == null) toast("当前已经是最新版本") }
            changed()
        }
    }

    private fun present(rule: JSONObject, manualCheck: Boolean) {
        // Each call takes a new `presentation` id, so an older pending `load` reply sees a
        // mismatch and stops.
        val id = ++presentation; val currentOrigin = origin(); val mode = rule.optString("mode")
        val scope = currentOrigin + "|appUpgrade|" + ClientIdentity.platform
        // A key such as "2.3.0|45", so the handled flag is stored per version and build within the
        // origin-and-platform scope.
        val key = rule.optString("version") + "|" + rule.optInt("build")
        if (!manualCheck && mode != "force") {
            port.call("load", obj("scope" to scope, "key" to key)) { reply ->
                if (id != presentation || currentOrigin != origin() || update !== rule) return@call
                if (reply.optString("value") == "1") port.call("dismissAppUpgrade", obj()) {} else presentShow(rule, mode, scope, key)
            }
            return
        }
        presentShow(rule, mode, scope, key)
    }

    private fun presentShow(rule: JSONObject, mode: String, scope: String, key: String) {
        port.call("showAppUpgrade", obj("rule" to rule)) { reply ->
            if (mode != "force" && reply.optBoolean("handled")) port.call("save", obj("scope" to scope, "key" to key, "value" to "1")) {}
        }
    }

    private fun toast(message: String) { port.call("appUpgradeToast", obj("message" to message)) {} }
}
