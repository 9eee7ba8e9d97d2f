/*
 * Stand-in for the Harmony client's side of the app lock (the system's app picker, its permission
 * and its lock policy on the device), which no machine here has. Written from the page's calls
 * alone (LearningAppLock, the first-run guide's trial, the Harmony-only page calls); not the
 * client's own code. It holds a few apps, each under a token made at start, and answers from what
 * the calls did: access is "init" until the page asks for it and granted once asked; the picker is
 * a dialog of those apps; an applied plan locks its apps, and each of its relocks locks its apps
 * again once its time has come; the trial locks the apps picked for it until it ends, five minutes
 * at most (as the guide tells); the device IDs that the app's journals named are its installation
 * history.
 */
package im.startwork.dengke.harmony

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.CheckBox
import android.widget.LinearLayout
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class HarmonyAppLock {
    /** The apps on this device that the picker offers, by token. */
    private val apps = listOf("短视频", "小游戏", "动画片", "浏览器").associateBy { UUID.randomUUID().toString() }
    private var access = "init"
    /** What the last applied plan keeps locked, and its relocks by name (their time, their apps). */
    private var blocked = emptySet<String>()
    private val relocks = LinkedHashMap<String, Pair<Long, Set<String>>>()
    /** The apps locked for the first-run guide's trial, and when the trial unlocks them by itself. */
    private var trial = emptySet<String>()
    private var trialUntil = 0L
    /** Each device ID that the app's journal has named here. */
    private val installations = LinkedHashSet<String>()
    private val main = Handler(Looper.getMainLooper())

    /** Answers [method] if it is one of the Harmony side's (later, on the main thread); false otherwise. */
    fun call(context: Context, method: String, args: JSONObject, done: (JSONObject) -> Unit): Boolean {
        val answer = { value: JSONObject -> main.post { done(value) }; Unit }
        when (method) {
            "appLockStatus" -> answer(
                JSONObject().put("ok", true).put("supported", true).put("access", access)
                    .put("tablet", context.resources.configuration.smallestScreenWidthDp >= 600)
                    .put("now", System.currentTimeMillis()).put("uptime", SystemClock.elapsedRealtime()),
            )
            "appLockAuthorize" -> {
                access = "granted"
                answer(JSONObject().put("ok", true))
            }
            "appLockPick" -> if (access != "granted") answer(JSONObject().put("ok", false)) else {
                pick(context, "选择 App", strings(args.optJSONArray("tokens")).toSet()) { tokens ->
                    answer(if (tokens == null) JSONObject().put("ok", false) else JSONObject().put("ok", true).put("tokens", JSONArray(tokens)))
                }
            }
            "appLockShow" -> {
                val locked = locked()
                val lines = strings(args.optJSONArray("tokens")).map { token ->
                    (apps[token] ?: "已卸载的 App") + "：" + if (token in locked) "已锁定" else "可以打开"
                }
                AlertDialog.Builder(context).setTitle(args.optString("subtitle")).setMessage(lines.joinToString("\n"))
                    .setPositiveButton("知道了", null).show()
                answer(JSONObject().put("ok", true))
            }
            "appLockApply" -> if (access != "granted") answer(JSONObject().put("ok", false).put("access", access)) else {
                blocked = strings(args.optJSONArray("blocked")).toSet()
                relocks.keys.removeAll { it.startsWith(args.optString("prefix")) }
                val planned = args.optJSONArray("relocks") ?: JSONArray()
                for (index in 0 until planned.length()) {
                    val relock = planned.optJSONObject(index) ?: continue
                    relocks[relock.optString("name")] = relock.optLong("at") to strings(relock.optJSONArray("tokens")).toSet()
                }
                answer(JSONObject().put("ok", true).put("access", access).put("locked", locked().size))
            }
            "appLockInstallationHistory" -> {
                val current = args.optString("deviceID")
                if (current.isNotEmpty()) installations += current
                answer(JSONObject().put("ok", true).put("previousInstallations", JSONArray(installations - current)))
            }
            "appLockTrialStart" -> {
                // The trial asks for access as the app lock does, then for the apps to try it on.
                access = "granted"
                pick(context, "选一个 App 试锁", emptySet()) { tokens ->
                    if (!tokens.isNullOrEmpty()) {
                        trial = tokens.toSet()
                        trialUntil = System.currentTimeMillis() + 5 * 60_000
                    }
                    answer(JSONObject().put("ok", !tokens.isNullOrEmpty()))
                }
            }
            "appLockTrialEnd" -> {
                val ended = trial.isNotEmpty() && System.currentTimeMillis() < trialUntil
                trial = emptySet()
                answer(JSONObject().put("ok", ended))
            }
            // The edge gesture out of the parent area and the simple answer keyboard: the client's
            // own controls, which this host does not draw; the setting is taken.
            "parentExitEdge", "simpleAnswerKeyboard" -> answer(JSONObject().put("ok", true).put("enabled", args.optBoolean("enabled")))
            else -> return false
        }
        return true
    }

    /** What is locked now: the plan's apps, those of relocks whose time has come, the running trial's. */
    private fun locked(): Set<String> {
        val now = System.currentTimeMillis()
        return blocked + relocks.values.filter { it.first <= now }.flatMap { it.second } + if (now < trialUntil) trial else emptySet()
    }

    /** The system's app picker: the apps with a box each, [chosen] ticked; null when cancelled. */
    private fun pick(context: Context, title: String, chosen: Set<String>, done: (List<String>?) -> Unit) {
        val boxes = apps.map { (token, name) -> CheckBox(context).apply { text = name; tag = token; isChecked = token in chosen } }
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; boxes.forEach(::addView) }
        var answered = false
        val reply = { tokens: List<String>? -> if (!answered) { answered = true; done(tokens) } }
        AlertDialog.Builder(context).setTitle(title).setView(list)
            .setPositiveButton("完成") { _, _ -> reply(boxes.filter { it.isChecked }.map { it.tag as String }) }
            .setNegativeButton("取消") { _, _ -> reply(null) }
            .setOnDismissListener { reply(null) }
            .show()
    }

    private fun strings(values: JSONArray?) = (0 until (values?.length() ?: 0)).map { values!!.optString(it) }
}
