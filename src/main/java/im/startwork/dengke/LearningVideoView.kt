/*
 * Shows a VideoSession, looked up by token, in a TextureView with a bottom bar holding play/pause,
 * a seek slider, a time label and a fullscreen button. Setting the videoToken prop unbinds the old
 * session and attaches the new one once a texture exists, and the surface callbacks later attach,
 * resize or detach it. While the view is attached, a ticker on the main handler refreshes the
 * controls. fit letterboxes the surface to the video's aspect ratio. Fullscreen moves the content
 * frame into a dialog and puts it back when the dialog is dismissed.
 */
package im.startwork.dengke

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.tencent.kuikly.core.render.android.expand.component.KRView
import kotlin.math.min

class LearningVideoView(context: Context) : KRView(context), TextureView.SurfaceTextureListener {
    private val content = FrameLayout(context)
    private var active: VideoSession? = null
    private var full: Dialog? = null
    /**
     * True while the user drags the seek bar, so that refresh does not move the thumb under their
     * finger.
     */
    private var dragging = false
    private val surface = TextureView(context).apply { surfaceTextureListener = this@LearningVideoView }
    private val controls = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL; setBackgroundColor(0xBB000000.toInt()) }
    private val toggle = ImageButton(context)
    private val seek = SeekBar(context)
    private val time = TextView(context).apply { setTextColor(0xFFFFFFFF.toInt()); textSize = 12f }
    private val expand = ImageButton(context)
    private val handler = Handler(Looper.getMainLooper())
    // Refreshes the controls every 300 ms while the view is attached.
    private val ticker = object : Runnable { override fun run() { refresh(); handler.postDelayed(this, 300) } }
    init {
        content.setBackgroundColor(Color.BLACK)
        addView(content, FrameLayout.LayoutParams(-1, -1))
        content.addView(surface, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))
        toggle.setImageResource(android.R.drawable.ic_media_play)
        toggle.contentDescription = "播放或暂停视频"
        expand.setImageResource(android.R.drawable.ic_menu_crop)
        expand.contentDescription = "全屏视频"
        listOf(toggle, expand).forEach { it.setBackgroundColor(Color.TRANSPARENT); it.setColorFilter(Color.WHITE) }
        controls.addView(toggle, LinearLayout.LayoutParams(dp(44), dp(44)))
        controls.addView(seek, LinearLayout.LayoutParams(0, dp(44), 1f))
        controls.addView(time)
        controls.addView(expand, LinearLayout.LayoutParams(dp(44), dp(44)))
        content.addView(controls, FrameLayout.LayoutParams(-1, dp(48), Gravity.BOTTOM))
        // Pauses only when the session reports playing, and any other state resumes.
        toggle.setOnClickListener { active?.control(if (active?.state()?.optString("state") == "playing") "pause" else "resume") }
        expand.setOnClickListener { if (full == null) enterFullscreen() else full?.dismiss() }
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, user: Boolean) {}
            override fun onStartTrackingTouch(bar: SeekBar) { dragging = true }
            // Seeks to the bar's progress, which refresh keeps on the same scale as position and
            // duration.
            override fun onStopTrackingTouch(bar: SeekBar) { active?.control("seek", bar.progress); dragging = false }
        })
    }
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    /**
     * An unknown or non-string token resolves to null, which unbinds the current session.
     * Attaching here is only needed when the texture already exists; otherwise
     * onSurfaceTextureAvailable does it.
     */
    override fun setProp(propKey: String, propValue: Any): Boolean = if (propKey == "videoToken") {
        val next = LearningVideoPlayer.find(propValue as? String ?: "")
        if (active != next) { unbind(); active = next; if (surface.isAvailable) surface.surfaceTexture?.let { active?.attach(this, it) } }
        true
    } else super.setProp(propKey, propValue)
    /**
     * Clears active before dismissing the dialog, so the dialog's dismiss override and dismiss
     * listener reach no session.
     */
    internal fun unbind() { content.keepScreenOn = false; val previous = active; active = null; previous?.detach(this); full?.dismiss() }
    private fun enterFullscreen() {
        // The fullscreen dialog needs an Activity context.
        if (active == null || context !is Activity) return
        // movingSurface is called before content is reparented and again from dismiss, bracketing
        // each move.
        active?.movingSurface()
        val dialog = object : Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) { override fun dismiss() { active?.movingSurface(); super.dismiss() } }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // content must leave this view before it can become the dialog's content view.
        removeView(content)
        dialog.setContentView(content); full = dialog
        active?.fullscreen(true)
        // On dismiss, returns content to this view at full size and refits it to the embedded
        // dimensions.
        dialog.setOnDismissListener { (content.parent as? ViewGroup)?.removeView(content); this.addView(content, FrameLayout.LayoutParams(-1, -1)); full = null; active?.fullscreen(false); fit() }
        dialog.show(); dialog.window?.setLayout(-1, -1); fit()
    }
    internal fun refresh() {
        val current = active ?: return
        val playing = current.state().optString("state") == "playing"
        toggle.setImageResource(if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
        // Max follows duration on every tick.
        seek.max = current.duration()
        if (!dragging) seek.progress = current.position()
        time.text = "${stamp(current.position())} / ${stamp(current.duration())}"
        content.keepScreenOn = playing
    }
    /**
     * Formats milliseconds as minutes:seconds without wrapping hours; for example 125000 gives
     * 2:05 and 3725000 gives 62:05.
     */
    private fun stamp(value: Int) = "${value / 60000}:${(value / 1000 % 60).toString().padStart(2, '0')}"
    internal fun fit() {
        val current = active ?: return
        val size = current.dimensions() ?: return
        if (size.first <= 0 || size.second <= 0 || content.width <= 0 || content.height <= 0) return
        // Example: a 1920x1080 video in a 1080x1080 frame gives scale min(0.5625, 1) = 0.5625, so
        // a 1080x607 surface centered with bars above and below.
        val scale = min(content.width / size.first.toFloat(), content.height / size.second.toFloat())
        surface.layoutParams = FrameLayout.LayoutParams((size.first * scale).toInt(), (size.second * scale).toInt(), Gravity.CENTER)
    }
    /**
     * Posted so that fit reads content's size after the new layout.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) { super.onSizeChanged(w, h, oldw, oldh); post { fit() } }
    /**
     * Playback pauses whenever the window stops being visible.
     */
    override fun onWindowVisibilityChanged(visibility: Int) { super.onWindowVisibilityChanged(visibility); if (visibility != View.VISIBLE) active?.pause() }
    /**
     * Removing before posting keeps a single ticker loop across repeated attaches.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); handler.removeCallbacks(ticker); handler.post(ticker) }
    override fun onDetachedFromWindow() { handler.removeCallbacks(ticker); active?.detach(this); full?.dismiss(); super.onDetachedFromWindow() }
    override fun onSurfaceTextureAvailable(value: SurfaceTexture, w: Int, h: Int) { active?.attach(this, value) }
    override fun onSurfaceTextureSizeChanged(value: SurfaceTexture, w: Int, h: Int) = fit()
    /**
     * A view that has left its window and is not fullscreen detaches the session fully. Otherwise
     * only the surface is released, as when content moves into or out of the dialog. Returning
     * true leaves release of the texture to the TextureView.
     */
    override fun onSurfaceTextureDestroyed(value: SurfaceTexture): Boolean { if (!isAttachedToWindow && full == null) active?.detach(this, value) else active?.detachSurface(this, value); return true }
    override fun onSurfaceTextureUpdated(value: SurfaceTexture) {}
}
