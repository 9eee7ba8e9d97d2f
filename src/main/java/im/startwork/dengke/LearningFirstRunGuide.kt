/*
 * Tracks whether the first-run guide should show by reading and writing a device-scoped marker
 * through NativePort, and passes app-lock trial start and end calls to the native side. seen stays
 * null until load's reply arrives, so ready and visible are both false until then. Together,
 * backgrounded and foregrounded fire trialReturned once when the app returns, if it was set when
 * the app went to the background.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/// Device-wide first-run presentation state.  The saved value is only a marker
/// and contains no account or child data.
internal class LearningFirstRunGuide(private val port: NativePort, private val changed: () -> Unit) {
  private var seen: Boolean? = null
  var replaying = false
    private set
  private var reading = false
  var trialReturned: (() -> Unit)? = null
  /// Set when the app is backgrounded while a trial return callback is pending.
  private var trialWentToDesktop = false
  val ready get() = seen != null
  val visible get() = seen == false

  /// Replays the guide without changing the saved state.
  fun replay() {
    if (replaying) return
    replaying = true
    changed()
  }

  fun load() {
    if (reading || seen != null) return
    reading = true
    port.call("load", obj("scope" to SCOPE, "key" to KEY)) { response ->
      if (seen != null) return@call
      // A failed read counts as seen and hides the guide; if finish or signedIn already set seen,
      // this reply is ignored.
      seen = !response.optBoolean("ok") || response.optString("value").isNotEmpty()
      changed()
    }
  }

  fun finish() {
    // Ending a replay never writes the marker or changes seen.
    if (replaying) { replaying = false; changed(); return }
    if (seen == true) return
    seen = true
    save()
    changed()
  }

  /// Marks the guide as seen.  Only a previously pending guide needs to repaint.
  fun signedIn() {
    if (seen == true) return
    // Only a guide that was showing needs a repaint; a null seen (not yet loaded) is set without
    // one.
    val repaint = seen == false
    seen = true
    save()
    if (repaint) changed()
  }

  fun startAppTrial(done: (JSONObject) -> Unit) {
    port.call("appLockTrialStart", obj(), done)
  }

  fun endAppTrial(done: (Boolean) -> Unit) {
    port.call("appLockTrialEnd", obj()) { response -> done(response.optBoolean("ok")) }
  }

  /**
   * Records only whether a trial callback was pending at the moment of backgrounding.
   */
  fun backgrounded() { trialWentToDesktop = trialReturned != null }
  fun foregrounded() {
    if (!trialWentToDesktop) return
    trialWentToDesktop = false
    trialReturned?.invoke()
  }

  private fun save() {
    port.call("save", obj("scope" to SCOPE, "key" to KEY, "value" to "1")) { }
  }

  private companion object {
    const val SCOPE = "devicePresentation"
    const val KEY = "firstRunGuide"
  }
}
