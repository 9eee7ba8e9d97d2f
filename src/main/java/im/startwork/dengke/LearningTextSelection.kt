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
import kotlin.math.roundToInt
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.base.event.renderViewDidRemoved
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.SelectableOption
import com.tencent.kuikly.core.views.SelectionType
import com.tencent.kuikly.core.views.View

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

  override fun onGetContentRect(mode: ActionMode, view: android.view.View, outRect: Rect) {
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

/*
 * Renders text that can be selected by long press and, off Android, a floating copy button near
 * the press point. A long press stores the page coordinates, has the shared owner drop any other
 * view's selection and selects the word under the finger. Select events then show the menu through
 * the page's HarmonyTextSelection. Tapping the button reads the current selection, joins its lines
 * with newlines and sends them to the DengkeLearning module.
 */
internal fun ViewContainer<*, *>.renderHarmonyTextSelection(
    selection: HarmonyTextSelection,
    menu: HarmonyTextSelection.Menu,
) {
    val pageWidth = pager.pageData.pageViewWidth
    val pageHeight = pager.pageData.pageViewHeight
    // Below 92 by 60 the clamp ranges below would be empty (8 + 76 + 8 = 92, 8 + 44 + 8 = 60), so
    // nothing is drawn.
    if (pageWidth < 92f || pageHeight < 60f) return
    val width = 76f
    val height = 44f
    // The button is centred on the touch x and kept 8 from each edge; for example, x 20 on a
    // 400-wide page gives -18, which is clamped to 8.
    val left = (menu.x - width / 2f).coerceIn(8f, pageWidth - width - 8f)
    // Place the menu above the touch point when there is room, otherwise below it.
    val top = if (menu.y >= height + 82f) {
        menu.y - height - 56f
    } else {
        menu.y + 12f
    }.coerceIn(8f, pageHeight - height - 8f)
    View {
        attr {
            positionAbsolute()
            left(left)
            top(top)
            size(width, height)
            borderRadius(16f)
            backgroundColor(Design.deep)
            allCenter()
            accessibilityRole(AccessibilityRole.BUTTON)
            accessibility("复制")
            setProp("dengkeAccessibilityText", "复制")
        }
        systemText("复制", 15f, Color.WHITE, true)
        event {
            click {
                menu.textView.getSelection { result ->
                    if (selection.menu !== menu || result.content.isEmpty()) {
                        return@getSelection
                    }
                    (pager.acquireModule("DengkeLearning") as LearningModule).call(
                        "copyLearningText",
                        obj("text" to result.content.joinToString("\n")),
                    ) { response ->
                        if (response.optBoolean("ok") && selection.menu === menu) {
                            selection.clear()
                        }
                    }
                }
            }
        }
    }
}

internal fun ViewContainer<*, *>.selectableLearningText(
    owner: LearningTextSelectionOwner,
    content: DivView.() -> Unit,
) {
    View {
        val textView = this
        val nativePlatform = ClientIdentity.platform == "android"
        val selection = if (!nativePlatform) {
            ((pager as? LearningPage)?.harmonyTextSelection)
        } else {
            null
        }
        // These hold the page coordinates from the long-press start, and the select handlers reuse
        // them to place the menu.
        var x = 0f
        var y = 0f
        attr {
            selectable(SelectableOption.ENABLE)
            if (nativePlatform) {
                setProp("dengkeTextSelection", true)
            }
        }
        content()
        event {
            longPress {
                if (it.state == "start") {
                    x = it.pageX
                    y = it.pageY
                    owner.start(textView)
                    textView.createSelection(it.x, it.y, SelectionType.WORD)
                }
            }
            renderViewDidRemoved {
                selection?.remove(textView)
                owner.remove(textView)
            }
            // Select events are wired up only when a HarmonyTextSelection exists, meaning off
            // Android and on a LearningPage.
            if (selection != null) {
                selectStart { selection.show(textView, x, y) }
                selectEnd { selection.show(textView, x, y) }
                selectCancel { selection.remove(textView) }
            }
        }
    }
}
