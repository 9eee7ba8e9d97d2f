/*
 * Plays one progressive video from a file-descriptor lease through an ExoPlayer and keeps a string
 * status that state() reports as JSON. Playback starts only when the session is visible, the host
 * lifecycle is at least RESUMED, the media is ready and a Surface exists; earlier requests are
 * held in pendingPlay and retried from the READY callback or from attach. A view calls attach with
 * its SurfaceTexture, detachSurface or movingSurface while the texture is swapped, and detach when
 * it goes away. close releases the player, receiver, surface and lease, and later calls become
 * no-ops. Audio focus changes and noisy-audio broadcasts pause playback.
 */
package im.startwork.dengke

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.SurfaceTexture
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.ParcelFileDescriptor
import android.view.Surface
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import org.json.JSONObject
import java.util.UUID

/**
 * beforePlay runs just before each player.play call, only after audio focus has been granted.
 */
internal class VideoSession(private val app: Context, val requestID: String, private val lease: ParcelFileDescriptor, private val beforePlay: () -> Unit = {}) : DefaultLifecycleObserver {
    // Random per session and reported as videoToken.
    val token: String = UUID.randomUUID().toString()

    private val player = ExoPlayer.Builder(app).build()
    private val audio = app.getSystemService(AudioManager::class.java)!!
    private var widget: LearningVideoView? = null
    private var surface: Surface? = null
    private var texture: SurfaceTexture? = null
    private var disposed = false
    // Holds one of preparing, ready, playing, paused, complete, error or stopped.
    private var status = "preparing"
    private var fullscreen = false
    private var visible = false
    private var pendingPlay = false
    // Set by movingSurface so the next attach restarts playback; pause and attach clear it.
    private var resumeAfterSurface = false
    private var started = false

    private val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
        .setOnAudioFocusChangeListener { if (it != AudioManager.AUDIOFOCUS_GAIN) pause() }
        .build()
    private val noisy = object : BroadcastReceiver() { override fun onReceive(context: Context?, intent: Intent?) = pause() }

    init {
        (app as? LifecycleOwner)?.lifecycle?.addObserver(this)
        ContextCompat.registerReceiver(app, noisy, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), ContextCompat.RECEIVER_NOT_EXPORTED)
        player.repeatMode = Player.REPEAT_MODE_OFF
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (disposed) return
                // The preparing check keeps READY events after later seeks from overwriting paused
                // or playing.
                if (playbackState == Player.STATE_READY && status == "preparing") {
                    status = "ready"
                    if (pendingPlay) play()
                }
                if (playbackState == Player.STATE_ENDED) {
                    status = "complete"
                    pendingPlay = false
                    audio.abandonAudioFocusRequest(focus)
                }
                widget?.refresh()
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (disposed) return
                if (isPlaying) { started = true; status = "playing"; pendingPlay = false }
                else if (!player.playWhenReady && status == "playing") status = "paused"
                widget?.refresh()
            }

            override fun onPlayerError(error: PlaybackException) { status = "error"; pendingPlay = false; audio.abandonAudioFocusRequest(focus); widget?.refresh() }
            override fun onVideoSizeChanged(videoSize: VideoSize) { widget?.fit() }
        })
        // Every data source the factory creates reads from the same lease.
        player.setMediaSource(ProgressiveMediaSource.Factory({ InstalledVideoDataSource(lease) }).createMediaSource(MediaItem.fromUri("dengke-installed-video:local")))
        player.prepare()
    }

    fun state() = JSONObject().put("ok", !disposed && status != "error").put("requestID", requestID).put("videoToken", token).put("state", status).put("fullscreen", fullscreen).put("mounted", visible && surface != null).put("started", started).put("positionMS", position()).put("durationMS", duration())
    // Once complete, the position reports the full duration. Negative values, such as an unknown
    // duration, clamp to 0.
    fun position(): Int = if (disposed) 0 else if (status == "complete") duration() else player.currentPosition.coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
    fun duration(): Int = if (disposed) 0 else player.duration.coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
    fun fullscreen(value: Boolean) { fullscreen = value }
    fun dimensions(): Pair<Int, Int> = player.videoSize.width to player.videoSize.height

    fun control(action: String, position: Int = 0) {
        if (disposed) return
        when (action) {
            "pause" -> pause(); "resume" -> play(); "replay" -> seek(0, true)
            "seek" -> seek(position, status == "playing" || pendingPlay)
        }
        widget?.refresh()
    }

    private fun seek(position: Int, resume: Boolean) {
        if (disposed || status !in setOf("ready", "playing", "paused", "complete")) return
        // Status becomes paused so play() accepts the resume. The target clamps to the duration,
        // so seeking to 90000 in a 60000 ms video lands at 60000.
        player.pause(); status = "paused"; player.seekTo(position.coerceIn(0, duration()).toLong()); if (resume) play()
    }

    private fun foreground(): Boolean = (app as? LifecycleOwner)?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true
    private fun play() {
        // When play is not allowed, the request is dropped, not deferred.
        if (disposed || !visible || !foreground()) { pendingPlay = false; return }
        // This is deferred until the READY callback or attach calls play() again.
        if (status == "preparing" || surface == null) { pendingPlay = true; return }
        if (status !in setOf("ready", "paused", "complete")) return
        pendingPlay = false
        // If focus is denied, a complete video keeps its status; anything else shows as paused.
        if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) { if (status != "complete") status = "paused"; return }
        beforePlay()
        // Replaying a finished video restarts it from zero.
        if (status == "complete") player.seekTo(0)
        player.play()
    }
    // Focus is abandoned and the widget refreshed even after close.
    fun pause() { pendingPlay = false; resumeAfterSurface = false; if (!disposed) { player.pause(); if (status == "playing") status = "paused" }; audio.abandonAudioFocusRequest(focus); widget?.refresh() }

    fun attach(view: LearningVideoView, texture: SurfaceTexture) {
        if (disposed) return
        // A new view takes over, and the previous one is unbound.
        if (widget !== view) { widget?.unbind(); widget = view }
        visible = true; this.texture = texture
        val old = surface
        surface = Surface(texture)
        player.setVideoSurface(surface)
        // The old surface is released only after the player has switched to the new one.
        old?.release()
        // Captured before play(), which clears pendingPlay.
        val shouldResume = pendingPlay || resumeAfterSurface
        resumeAfterSurface = false
        view.fit()
        view.refresh()
        if (shouldResume) play()
    }

    // Pauses while the surface is being replaced, remembering whether playback should resume on the next attach.
    fun movingSurface() {
        val shouldResume = status == "playing" || pendingPlay || resumeAfterSurface
        pause()
        resumeAfterSurface = shouldResume
    }

    fun detachSurface(view: LearningVideoView, texture: SurfaceTexture) {
        // Callbacks from a view or texture that no longer owns the session are ignored.
        if (widget !== view || disposed || this.texture !== texture) return
        movingSurface()
        player.clearVideoSurface()
        surface?.release()
        surface = null
        this.texture = null
    }

    fun detach(view: LearningVideoView, texture: SurfaceTexture? = null) {
        // A null texture detaches regardless of which texture is bound.
        if (widget !== view || (texture != null && this.texture !== texture)) return
        pause(); visible = false; widget = null; player.clearVideoSurface(); surface?.release(); surface = null; this.texture = null
    }
    override fun onPause(owner: LifecycleOwner) = pause()
    override fun onDestroy(owner: LifecycleOwner) = close()

    fun close() {
        if (disposed) return
        // pause runs before disposed is set so that player.pause still happens.
        pause(); disposed = true; status = "stopped"
        ((app as? LifecycleOwner)?.lifecycle?.removeObserver(this))
        // Errors from unregistering the receiver are ignored.
        runCatching { app.unregisterReceiver(noisy) }
        // The lease is closed only after the player that reads from it is released.
        widget?.unbind(); widget = null; player.release(); surface?.release(); surface = null; lease.close()
    }
}
