/*
 * Shows a floating Copy action mode placed over a selection rectangle given in density-independent
 * units. show and move turn the frame map into pixel bounds, which onGetContentRect hands to the
 * system. show starts the mode only when none is active and the view is visible with window focus.
 * Copy asks the view for "getSelection" asynchronously, joins the returned strings with newlines
 * and puts them on the clipboard, marked sensitive on Android 13 and later. A system destroy of
 * the current mode also sends "clearSelection".
 */
package im.startwork.dengke

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Rect
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import kotlin.math.roundToInt

/** Floating copy action mode for text selected in a [LearningAccessibleView]. */
internal class LearningTextSelection(private val view: LearningAccessibleView) : ActionMode.Callback2() {
  /**
   * Non-null only while the mode started here is live; callbacks compare against it to ignore
   * stale modes.
   */
  private var mode: ActionMode? = null
  private val bounds = Rect()

  fun show(frame: Any) {
    move(frame)
    if (mode == null && view.isShown && view.hasWindowFocus()) {
      mode = view.startActionMode(this, ActionMode.TYPE_FLOATING)
    }
  }

  fun move(frame: Any) {
    val value = frame as? Map<*, *> ?: return
    val scale = view.resources.displayMetrics.density
    // Missing or non-numeric keys count as 0, and 10.5 at density 2 gives 21 px.
    fun px(name: String): Int = ((value[name] as? Number)?.toFloat()?.times(scale) ?: 0f).roundToInt()
    val x = px("x").coerceIn(0, view.width)
    val y = px("y").coerceIn(0, view.height)
    val width = px("width")
    val height = px("height")
    // Right and bottom are clamped to the view size and never precede left and top, so an
    // oversized frame is cut at the edge and a zero size gives empty bounds.
    bounds.set(x, y, (x + width).coerceIn(x, view.width), (y + height).coerceIn(y, view.height))
    mode?.invalidateContentRect()
  }

  fun cancel(frame: Any?) = close()

  fun close() {
    // The field is cleared before finish, so onDestroyActionMode sees a mismatch and does not send
    // clearSelection.
    val action = mode
    mode = null
    action?.finish()
  }

  override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
    menu.add(0, android.R.id.copy, 0, android.R.string.copy).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    return true
  }

  override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

  override fun onGetContentRect(mode: ActionMode, view: View, outRect: Rect) {
    // Empty bounds fall back to the default content rectangle.
    if (bounds.isEmpty) {
      super.onGetContentRect(mode, view, outRect)
    } else {
      outRect.set(bounds)
    }
  }

  override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
    if (item.itemId != android.R.id.copy) return false
    view.call("getSelection", "") { value ->
      if (this.mode != mode || !this.view.isAttachedToWindow) return@call
      val selection = value as? Map<*, *> ?: return@call
      val content = (selection["content"] as? List<*>)?.filterIsInstance<String>()?.joinToString("\n") ?: return@call
      if (content.isEmpty()) return@call
      val clipboard = this.view.context.getSystemService(ClipboardManager::class.java) ?: return@call
      val clip = ClipData.newPlainText("兑兑题", content)
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
        clip.description.extras =
          android.os.PersistableBundle().apply {
            putBoolean(android.content.ClipDescription.EXTRA_IS_SENSITIVE, true)
          }
      }
      clipboard.setPrimaryClip(clip)
      // Finishing here runs onDestroyActionMode with the current mode, which clears the selection
      // after the copy.
      mode.finish()
    }
    return true
  }

  override fun onDestroyActionMode(mode: ActionMode) {
    if (this.mode != mode) return
    this.mode = null
    view.call("clearSelection", "", null)
  }
}
