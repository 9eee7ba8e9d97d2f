/*
 * Shows dialog notices, one at a time, for an Activity context and reports each outcome as JSON
 * through a callback. Every operation is posted to the main looper, so the destroyed flag and the
 * presented notice are only touched on that thread. Showing a new notice first closes the current
 * one. Each Presented delivers its callback at most once, so whichever of button, cancel, dismiss
 * or close comes first decides the reported result.
 */
package im.startwork.dengke

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

internal class LearningNotices(private val context: Context) {
    private val main = Handler(Looper.getMainLooper())
    private var destroyed = false
    private var presented: Presented? = null

    fun show(input: JSONObject, done: (JSONObject) -> Unit): Boolean {
        // Returns whether the block was queued; the outcome itself arrives later through done.
        return main.post {
            val activity = context as? Activity
            if (destroyed || activity == null || activity.isFinishing || activity.isDestroyed) {
                done(JSONObject().put("ok", false))
                return@post
            }
            closeCurrent()
            val next = Presented(input.optInt("noticeID"), done)
            presented = next
            try {
                val hasCancel = input.has("cancelButton")
                val builder = AlertDialog.Builder(context)
                    .setTitle(input.optString("title"))
                    .setPositiveButton(input.optString("button", "知道了")) { _, _ ->
                        next.finish(true, true)
                    }
                    .setOnCancelListener { next.finish(true, !hasCancel) }
                    .setOnDismissListener {
                        // Dismiss follows every way of closing. If a button or cancel has already
                        // reported, this finish does nothing, and presented is cleared only if no
                        // newer notice has replaced it.
                        next.finish(true, false)
                        if (presented === next) presented = null
                    }
                if (input.optString("message").isNotEmpty()) {
                    builder.setMessage(input.optString("message"))
                }
                if (hasCancel) {
                    builder.setNegativeButton(input.optString("cancelButton")) { _, _ ->
                        next.finish(true, false)
                    }
                }
                val dialog = builder.create()
                // With no cancel button, outside touches are ignored, but back still cancels and
                // reports acknowledged=true. With a cancel button, both back and outside touches
                // report acknowledged=false.
                dialog.setCanceledOnTouchOutside(hasCancel)
                dialog.show()
                // Dialog buttons exist only after show(), so the tint is applied here.
                if (hasCancel && input.optBoolean("destructive")) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.rgb(201, 75, 67))
                }
                next.dialog = dialog
            } catch (_: Exception) {
                // If building or showing the dialog throws, the caller gets ok=false instead of no
                // answer.
                if (presented === next) presented = null
                next.finish(false, false)
            }
        }
    }

    /**
     * Rewrites the title and message of the open dialog with the given noticeID in place. With no
     * such dialog open it answers ok=false; the open dialog keeps its own callback.
     */
    fun update(input: JSONObject, done: (JSONObject) -> Unit): Boolean {
        return main.post {
            val dialog = presented?.takeIf { it.id == input.optInt("noticeID") }?.dialog
            if (destroyed || dialog == null) {
                done(JSONObject().put("ok", false))
                return@post
            }
            dialog.setTitle(input.optString("title"))
            dialog.setMessage(input.optString("message"))
            done(JSONObject().put("ok", true))
        }
    }

    fun dismiss(id: Int) {
        main.post {
            if (presented?.id == id) closeCurrent()
        }
    }

    private fun closeCurrent() {
        val current = presented ?: return
        // The notice is reported as closed without acknowledgement before its dialog goes away, so
        // the dismiss listener's later finish does nothing.
        presented = null
        current.finish(true, false)
        current.dialog?.dismiss()
    }

    fun destroy() {
        main.post {
            destroyed = true
            closeCurrent()
        }
    }

    private class Presented(val id: Int, private val callback: (JSONObject) -> Unit) {
        var dialog: AlertDialog? = null
        private var delivered = false

        fun finish(ok: Boolean, acknowledged: Boolean) {
            // Several listeners may fire for one close, so only the first call reaches the
            // callback.
            if (delivered) return
            delivered = true
            callback(JSONObject().put("ok", ok).put("acknowledged", acknowledged))
        }
    }
}
