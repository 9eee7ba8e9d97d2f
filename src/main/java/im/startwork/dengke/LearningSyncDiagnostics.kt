/*
 * Runs a native diagnostic export and then a share: generate keeps the id the port returns, and
 * share sends it back. A callback applies only if no newer revision has started and the captured
 * owner still matches and is allowed. Each state change bumps version and calls changed.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningSyncDiagnostics(private val port: NativePort, private val owner: () -> String, private val allowed: () -> Boolean, private val changed: () -> Unit) {
    var ready = false; private set; var exporting = false; private set; var sharing = false; private set; var version = 0; private set; var notice = ""; private set
    private var handle = ""; private var revision = 0; private var boundOwner = ""
    private fun publish() { version++; changed() }
    /**
     * Bumping revision voids any pending callbacks, and the native cancel is sent unconditionally.
     */
    fun reset() { revision++; version++; exporting = false; sharing = false; ready = false; handle = ""; boundOwner = ""; notice = ""; port.call("syncDiagnosticCancel", obj()) {} }
    fun navigationChanged(page: String) { if (page != "parentSyncDiagnostics") reset() }
    fun generate() { if (!allowed() || exporting || sharing) return; reset(); boundOwner = owner(); val generationOwner = boundOwner; val current = ++revision; exporting = true; publish()
        // A failed response or an empty id leaves ready false and sets a retry notice.
        port.call("syncDiagnosticExport", obj()) { response: JSONObject -> if (current == revision) { exporting = false; if (generationOwner == owner() && allowed()) { handle = if (response.optBoolean("ok")) response.optString("id") else ""; ready = handle.isNotEmpty(); if (!ready) notice = "生成失败，请稍后重试。" }; publish() } } }
    /**
     * Share reuses the current revision, so any reset in the meantime discards its result.
     */
    fun share() { if (!allowed() || exporting || sharing || !ready || boundOwner != owner()) return; val current = revision; val generationOwner = boundOwner; sharing = true; notice = ""; publish()
        port.call("syncDiagnosticShare", obj("id" to handle)) { response: JSONObject -> if (current == revision) { sharing = false; if (generationOwner == owner() && allowed() && !response.optBoolean("ok")) notice = "暂时无法分享，请重新生成后重试。"; publish() } } }
}
