/*
 * Draws an activity's system bar colours as the page's own background. The whole bounds are filled
 * with the top colour, and a bottom strip of navigationInset height is filled with the bottom
 * colour. surface and setLaunchBackground change the colours. applyColors then pushes them to the
 * window background, the bar colours and the icon appearance before redrawing. A non-null launch
 * background overrides both colours until it is cleared.
 */
package im.startwork.dengke

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View

import androidx.core.view.WindowInsetsControllerCompat

internal class LearningSystemBars(
    private val activity: Activity,
    private val page: View,
) : Drawable() {
    private val paint = Paint()
    private var topColor = Color.rgb(243, 241, 234)
    private var bottomColor = Color.rgb(243, 241, 234)
    private var navigationInset = 0

    private var launchBackground: Int? = null

    init {
        page.background = this
    }

    fun navigationInset(value: Int) {
        if (navigationInset == value) return
        navigationInset = value.coerceAtLeast(0)
        invalidateSelf()
    }

    fun surface(top: String, bottom: String): Boolean {
        // Only #RRGGBB is accepted. If either string fails the check, neither colour changes and
        // false is returned.
        if (!Regex("#[0-9A-Fa-f]{6}").matches(top) ||
            !Regex("#[0-9A-Fa-f]{6}").matches(bottom)) return false
        topColor = Color.parseColor(top)
        bottomColor = Color.parseColor(bottom)
        applyColors()
        return true
    }

    /** Paints both bars with [color]; null returns them to the page colours. */
    fun setLaunchBackground(color: Int?) {
        launchBackground = color
        applyColors()
    }

    private fun applyColors() {
        val top = launchBackground ?: topColor
        val bottom = launchBackground ?: bottomColor
        activity.window.setBackgroundDrawable(ColorDrawable(top))
        activity.window.statusBarColor = top
        activity.window.navigationBarColor = bottom
        // On API 29 and later, contrast enforcement is turned off so the system does not draw its
        // own scrim over the chosen bar colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.window.isStatusBarContrastEnforced = false
            activity.window.isNavigationBarContrastEnforced = false
        }
        val controller = WindowInsetsControllerCompat(activity.window, page)
        // Bars are treated as light, which gives dark icons, when weighted luminance exceeds 0.5.
        // For example, the default rgb(243,241,234) gives about 0.94.
        controller.isAppearanceLightStatusBars = luminance(top) > .5
        controller.isAppearanceLightNavigationBars = luminance(bottom) > .5
        invalidateSelf()
    }

    private fun luminance(color: Int): Double =
        (Color.red(color) * .299 + Color.green(color) * .587 + Color.blue(color) * .114) / 255.0

    override fun draw(canvas: Canvas) {
        paint.color = launchBackground ?: topColor
        canvas.drawRect(bounds, paint)
        paint.color = launchBackground ?: bottomColor
        // The strip's top edge is clamped to bounds.top, so an inset taller than the view simply
        // fills the whole view.
        canvas.drawRect(
            bounds.left.toFloat(),
            (bounds.bottom - navigationInset).coerceAtLeast(bounds.top).toFloat(),
            bounds.right.toFloat(),
            bounds.bottom.toFloat(),
            paint,
        )
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.OPAQUE

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}
}
