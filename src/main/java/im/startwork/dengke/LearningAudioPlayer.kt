/*
 * Plays one course audio file at a time from JSON commands and answers each through a callback.
 * call posts every command to one handler thread, so the player, focus, id and state fields change
 * only on that thread. MediaPlayer listeners check that their player is still the current one, so
 * events from a replaced player are ignored. audioControl acts only when its requestID matches the
 * one given to the last audioPlay. Audio focus is requested when playback starts or resumes and
 * given up on pause or release.
 */
package im.startwork.dengke

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.HandlerThread
import java.io.File
import java.net.URI
import org.json.JSONObject

class LearningAudioPlayer(private val app: Context) {
  private val thread = HandlerThread("DengkeRecording").apply { start() }
  private val handler = Handler(thread.looper)
  private val manager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private val attributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
  private var player: MediaPlayer? = null
  private var focus: AudioFocusRequest? = null
  private var id = ""
  private var state = "stopped"
  private var rate = 1f
  @Volatile private var destroyed = false

  fun call(method: String, input: JSONObject, done: (JSONObject) -> Unit = {}) {
    // Checked again inside the posted task because destroy may run after the post but before the
    // task does.
    if (destroyed) return done(JSONObject().put("ok", false))
    handler.post {
    if (destroyed) return@post done(JSONObject().put("ok", false))
    try {
      val request = input.optString("requestID")
      when (method) {
        "audioPlay" -> {
          release()
          // The id is stored before validation, so if the checks below throw, later queries for
          // this request report the error state.
          id = request
          require(request.isNotEmpty())
          // The canonical form resolves ".." and symbolic links, so a source that escapes
          // course-audio fails the next check.
          val file = File(URI(input.getString("source"))).canonicalFile
          require(file.path.startsWith(File(app.filesDir, "course-audio").canonicalPath + '/') &&
            Regex("[a-f0-9]{64}").matches(file.name) && file.isFile)
          rate = input.optDouble("rate", 1.0).toFloat()
          // Only these three exactly representable speeds pass; a rate of 1.5 throws and ends in
          // the error reply.
          require(rate in listOf(0.75f, 1f, 1.25f))
          MediaPlayer().also { current ->
            player = current
            state = "preparing"
            current.setAudioAttributes(attributes)
            current.setOnPreparedListener {
              if (player === current) try {
                // A zero or negative duration or refused focus throws, which releases the player
                // with state "error".
                require(current.duration > 0 && focus())
                current.playbackParams = current.playbackParams.setSpeed(rate)
                current.start()
                state = "playing"
              } catch (_: Exception) { release("error") }
            }
            current.setOnCompletionListener { if (player === current) release("complete") }
            // Returning true marks the error handled, so the completion listener does not also
            // fire.
            current.setOnErrorListener { _, _, _ -> if (player === current) release("error"); true }
            current.setDataSource(file.path)
            current.prepareAsync()
          }
        }
        "audioControl" -> {
          val current = player
          // A mismatched requestID changes nothing, and the reply reports "stopped".
          if (id == request) when (input.optString("action")) {
            "pause" -> if (state == "playing") { current?.pause(); state = "paused"; unfocus() }
            "resume" -> if (state == "paused") { require(focus()); current?.start(); state = "playing" }
            "rate" -> {
              rate = input.optDouble("rate", 1.0).toFloat()
              require(rate in listOf(0.75f, 1f, 1.25f))
              if (state in listOf("playing", "paused") && current != null) {
                val wasPaused = state == "paused"
                current.playbackParams = current.playbackParams.setSpeed(rate)
                // Setting a nonzero speed can restart a paused MediaPlayer, so it is paused again.
                if (wasPaused) current.pause()
              }
            }
            "seek" -> if (state in listOf("playing", "paused") && current != null) {
              // The target is clamped to the playable range: for duration 5000, a positionMS of
              // 9000 becomes 4999 and -20 becomes 0.
              current.seekTo(input.optInt("positionMS").coerceIn(0, (current.duration - 1).coerceAtLeast(0)))
            }
          }
        }
        "audioStop" -> if (request.isEmpty() || id == request) { release(); id = "" }
      }
      done(output(request))
    } catch (_: Exception) { release("error"); done(JSONObject().put("ok", false).put("requestID", input.optString("requestID")).put("state", "error")) }
    }
  }

  fun destroy() {
    destroyed = true
    // Release and quit are queued behind any pending commands, which then see destroyed and fail.
    handler.post {
      release()
      thread.quitSafely()
    }
  }

  private fun focus(): Boolean {
    if (focus != null) return true
    val next = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
      .setAudioAttributes(attributes).setOnAudioFocusChangeListener({ if (it <= AudioManager.AUDIOFOCUS_LOSS) release() }, handler).build()
    if (manager.requestAudioFocus(next) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) return false
    focus = next
    return true
  }

  /**
   * The id is kept, so the matching request can still read the final state, such as "complete".
   */
  private fun release(next: String = "stopped") {
    player?.release()
    player = null
    state = next
    unfocus()
  }

  private fun unfocus() {
    focus?.let(manager::abandonAudioFocusRequest)
    focus = null
  }

  private fun output(request: String) = JSONObject()
    .put("ok", true)
    .put("requestID", request)
    .put("state", if (id == request) state else "stopped")
    .put("positionMS", if (id == request && state in listOf("playing", "paused")) player?.currentPosition ?: 0 else 0)
    .put("durationMS", if (id == request && state in listOf("playing", "paused")) player?.duration ?: 0 else 0)
}
