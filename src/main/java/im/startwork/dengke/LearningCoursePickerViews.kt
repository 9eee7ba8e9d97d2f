/*
 * Builds a floating course menu over the page: a full-screen scrim that closes the picker, and a
 * rounded panel holding a scrolling list with one tappable row per title. The panel is first sized
 * from a fixed 38-point row height, then widened to fit its measured labels, and placed again once
 * the real content height comes from layout. placeMenu turns the request's anchor and the selected
 * row's vertical center into a clamped left/top position. Several variables captured by the
 * builder closures are assigned while the rows are built and read again in the layout callback.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.BoxShadow
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.pager.PageData
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.List
import com.tencent.kuikly.core.views.ListView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.View
import kotlin.math.max

internal fun ViewContainer<*, *>.renderCoursePicker(
  m: LearningController,
  request: LearningCoursePicker.Request
) {
  // A request carrying catalog grades is drawn by the grade sheet instead, and none of the menu
  // below is built.
  if (request.catalogGrades.isNotEmpty()) {
    renderCatalogGradeSheet(m, request)
    return
  }
  val picker = m.coursePicker
  val pageData = pager.pageData
  // This cap bounds the panel width, both in the first placement (minOf with 260) and in the
  // measured width clamp.
  val maximumHeight = if (request.alignToSelection) 224f else 360f
  val rowHeight = 38f
  val rowsHeight = request.titles.size * rowHeight
  // The 16 points match the list content's 8-point top and bottom padding.
  val desiredHeight = rowsHeight + 16f
  // Center of the selected row in content coordinates, assuming uniform rows: index 2 gives 8 +
  // 2.5 × 38 = 103; a negative index is treated as row 0, giving 27.
  var selectionCenterY = 8f + (request.index.coerceAtLeast(0) + 0.5f) * rowHeight
  var placement = placeMenu(
    request = request,
    data = pageData,
    selectionCenterY = selectionCenterY,
    width = minOf(260f, maximumHeight),
    height = desiredHeight
  )
  // These are filled in while the rows are built and read later by the layout callback, so they
  // must stay outside the builder lambdas.
  var rowsView: ListView<*, *>? = null
  var selectedRow: DeclarativeBaseView<*, *>? = null
  var didFocusSelection = false
  View {
    attr { absolutePositionAllZero() }
    View {
      attr {
        absolutePositionAllZero()
        if (request.centerOnAnchor) {
          setProp("dengkeAccessibilityHidden", true)
        } else {
          accessibility(request.closeLabel)
          accessibilityRole(AccessibilityRole.BUTTON)
        }
      }
      event { click { picker.close(request) } }
    }
    View {
      val panel = this
      attr {
        positionAbsolute()
        left(placement.left)
        top(placement.top)
        width(placement.width)
        borderRadius(28f)
        backgroundColor(Color(0xFFFAFAF7L))
        // Dividing by density keeps the border at one physical pixel on any screen.
        border(Border(1f / pageData.density, BorderStyle.SOLID, Color(0xFFD5D5D9L)))
        boxShadow(BoxShadow(0f, 10f, 28f, Color(0x26000000)))
      }
      List {
        rowsView = this
        attr {
          width(placement.width)
          height(placement.height)
          borderRadius(28f)
          overflow(true)
          bouncesEnable(false)
        }
        View {
          attr { width(placement.width); paddingTop(8f); paddingBottom(8f) }
          val labelViews = mutableListOf<Pair<TextView, Float>>()
          request.titles.forEachIndexed { currentIndex, title ->
            View {
              val isSelected = currentIndex == request.index
              val enabled = currentIndex !in request.disabled
              // Rows are visited in order, so this keeps the first enabled row unless the selected
              // row is enabled, which then wins. It stays null when every row is disabled.
              if (enabled && (isSelected || selectedRow == null)) selectedRow = this
              attr {
                flexDirectionRow()
                alignItemsCenter()
                minHeight(rowHeight)
                paddingLeft(20f)
                paddingRight(20f)
                paddingTop(8f)
                paddingBottom(8f)
                opacity(if (enabled) 1f else 0.45f)
                accessibility(title + if (!enabled) "，不可用" else if (isSelected) "，已选择" else "")
                accessibilityRole(AccessibilityRole.BUTTON)
              }
              // In aligned mode every row reserves the mark column so titles line up, but only the
              // selected row draws the check symbol.
              val hasLeadingMark = isSelected || request.alignToSelection
              if (hasLeadingMark) {
                View {
                  attr {
                    width(if (request.alignToSelection) 16f else 24f)
                    marginRight(if (request.alignToSelection) 4f else 10f)
                  }
                  if (isSelected) {
                    symbol(
                      "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACSUlEQVR4nO3YwXHbMBCF4d0KolQYpAInFdjpQKkAQIW2K5DfG11sj8GFRIAE6P1ndvYiEcR3pIq3mAMZOZCRAxk5kJEDGTmQkQMZOZCRAxk5kJEDGTmQkQMZOZDRtwC6XC4nrEdMkGtJVf9im30XoIgV5GP/gfQHe7HDAxVw2AuAfmIvdmigBRz2CqAT9mKHBTJw2D9VfRKjQwJV4GRVDVLR4YBa4rBDAbXGYYcB6oHDDgHUC4dND9QTh00N1BuHTQu0BQ6bEmgrHDYd0JY4bCqgrXHYNEB74LApgPbCYVVAeEF+FnjEBLlW/UVubTg7YgUpl7UTDqsFOmM9YN5HpN/Y3cK5u+IwxZjhRZ+xTpjPdUPCmbvjMMWY4WVfsH5gvqo5Es4bAocpxgwvfMZ6wJRqhoSzhsFhiqkKL55E5Bem1GoknBGxgpTLuiEOU0x1uECSTkh4dsQKUi7rxjhMMTeFiyRpjIRnRqwg5bLugMMUc3O4UJJGSHhWxApSLutOOEwxd4WLJVmJhGdErCDlsu6IwxRzd7hgkjuR8N+IFaRc1p1xmGJWhYsmuREJ/4lYQcplHQCHKWZ1uHCSSiT8NmIFKZd1EBymmCbh4kkMJLkWpFzWgXBYMyBWgbRU1sFwWFMgdidS1gFxWHMgdiNS1kFxWBcgVomUdWAc1g2IGUhZB8dhXYFYASnrBDisOxADEr8nBbl2Bs6TTNImQDPnQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGb31aBVgVXaP3AAAAAElFTkSuQmCC",
                      16f,
                      if (request.alignToSelection) Design.ink else Design.forest
                    )
                  }
                }
              }
              Text {
                // The 40 points are the row's 20-point left and right padding; 74 adds 34 more,
                // which matches the 24-point mark column plus its 10-point margin, and 60 adds the
                // aligned mode's 16-point column plus its 4-point margin.
                labelViews += this to if (!hasLeadingMark) 40f else if (request.alignToSelection) 60f else 74f
                attr {
                  text(title)
                  fontSize(15f)
                  color(Color(0xFF111116L))
                  flex(1f)
                }
              }
              if (enabled) event { click { picker.choose(request, currentIndex) } }
            }
          }
          // Widen the panel to fit the longest title, within the page bounds.
          val measuredContentWidth = labelViews.maxOfOrNull { (label, insetWidth) ->
            (label.shadow?.calculateRenderViewSize(100000f, 100000f)?.width ?: 180f) + insetWidth + 2f
          } ?: 260f
          // Clamped to at least 220, then at most the cap or the page width minus 32. The upper
          // bound is applied last, so it wins on narrow pages: on a 200-point page the result is
          // 168.
          val width = measuredContentWidth
            .coerceAtLeast(220f)
            .coerceAtMost(minOf(maximumHeight, (pageData.pageViewWidth - 32f).coerceAtLeast(1f)))
          // Placement is redone with the measured width but the earlier height, because the real
          // height is only known after layout.
          placement = placeMenu(request, pageData, selectionCenterY, width, placement.height)
          attr { width(placement.width) }
          panel.attr {
            width(placement.width)
            left(placement.left)
            top(placement.top)
          }
          rowsView?.attr {
            width(placement.width)
            height(placement.height)
          }
          event {
            // The negated comparison also rejects a NaN height.
            layoutFrameDidChange { frame ->
              if (!(frame.height > 0f)) return@layoutFrameDidChange
              if (request.alignToSelection) {
                // Rows use minHeight, so wrapped titles can make them taller than 38; the real
                // frame replaces the estimated center.
                selectedRow?.frame?.let { selectionCenterY = it.y + it.height / 2f }
              }
              placement = placeMenu(request, pageData, selectionCenterY, placement.width, frame.height)
              panel.attr { left(placement.left); top(placement.top) }
              rowsView?.attr { height(placement.height) }
              // Focus moves only once, and only while this request is still the picker's current
              // one.
              if (!didFocusSelection && picker.current(request)) {
                didFocusSelection = true
                selectedRow?.let { target ->
                  if (request.centerOnAnchor) {
                    // The delayed focus checks again that the request is current and that the row
                    // still has a render view before moving focus.
                    setTimeout(this@event.pagerId, 120) {
                      if (picker.current(request) && target.renderView != null) {
                        target.accessibilityFocus()
                      }
                    }
                  } else {
                    target.accessibilityFocus()
                  }
                }
              }
            }
          }
        }
      }
    }
  }
}

private fun placeMenu(
  request: LearningCoursePicker.Request,
  data: PageData,
  selectionCenterY: Float,
  width: Float,
  height: Float
): LearningMenuPlacement {
  // The anchor is fetched on every call, so each re-placement uses its current position.
  val anchor = request.anchor?.invoke()
  val placement = learningMenuPlacement(
    viewportWidth = data.pageViewWidth,
    viewportHeight = data.pageViewHeight,
    contentWidth = width,
    contentHeight = height,
    anchor = anchor
  )
  // With no anchor or a non-finite coordinate, the shared placement is used unchanged.
  if (anchor == null || anchor.x.isInfinite() || anchor.x.isNaN() ||
    anchor.y.isInfinite() || anchor.y.isNaN()
  ) {
    return placement
  }
  // In aligned mode the selected row's center sits on the anchor's center: anchor y 300 and height
  // 40 with a center of 103 gives 320 − 103 = 217.
  val top = if (request.alignToSelection) anchor.y + anchor.height / 2f - selectionCenterY else 4f + anchor.y
  // max(16, …) keeps each range non-empty, since coerceIn throws when its minimum exceeds its
  // maximum; a panel wider than the page is pinned at 16.
  return placement.copy(
    left = if (request.centerOnAnchor) placement.left else anchor.x.coerceIn(16f, max(16f, data.pageViewWidth - placement.width - 16f)),
    top = top.coerceIn(16f, max(16f, data.pageViewHeight - placement.height - 16f))
  )
}

/**
 * The catalog's grade sheet, drawn for a request that carries catalog grades: a panel from the
 * bottom with a switch between grades and ages, the offered picks of the chosen kind, and a
 * confirm button that chooses the draft's entry of the request. A tap on the scrim closes it.
 */
private fun ViewContainer<*, *>.renderCatalogGradeSheet(
  m: LearningController,
  request: LearningCoursePicker.Request
) {
  val picker = m.coursePicker
  val selection = CatalogGradeSelection(this, request)
  val names = m.appConfiguration.catalogGradeNames
  View {
    attr {
      absolutePositionAllZero()
      backgroundColor(Design.ink.opacity(0.3f))
      justifyContentFlexEnd()
      accessibility(request.closeLabel)
    }
    event { click { picker.close(request) } }
    View {
      attr {
        backgroundColor(Color.WHITE)
        borderRadius(24f)
        padding(20f)
        maxHeight(pager.pageData.pageViewHeight * 0.7f)
      }
      // Taps inside the panel stay in the panel.
      event { click { } }
      uiText("选择年级", 18f, bold = true)
      vbind({ selection.byAge }) {
        View {
          attr { flexDirectionRow(); marginTop(12f); marginBottom(12f) }
          listOf(false to "按年级", true to "按年龄").forEach { (byAge, title) ->
            View {
              attr {
                minHeight(36f)
                paddingLeft(14f)
                paddingRight(14f)
                marginRight(8f)
                borderRadius(18f)
                allCenter()
                backgroundColor(if (selection.byAge == byAge) Design.mint else Design.paper)
                accessibilityRole(AccessibilityRole.BUTTON)
                accessibility(title)
              }
              uiText(title, 14f, Design.forest, selection.byAge == byAge)
              event { click { selection.byAge = byAge } }
            }
          }
        }
      }
      List {
        attr(CatalogGradeSheetFlex)
        vbind({ "${selection.byAge}|${selection.draft?.storage}" }) {
          request.catalogGrades.forEachIndexed { index, pick ->
            if (pick.byAge != selection.byAge || index in request.disabled) return@forEachIndexed
            val chosen = pick == selection.draft
            View {
              attr {
                flexDirectionRow()
                alignItemsCenter()
                minHeight(48f)
                accessibilityRole(AccessibilityRole.BUTTON)
                accessibility(if (chosen) "${pick.title(names)}，已选中" else pick.title(names))
              }
              View { attr { flex(1f) }; uiText(request.titles.getOrNull(index) ?: pick.title(names), 16f, Design.ink, chosen) }
              if (chosen) uiText("✓", 16f, Design.forest, true)
              event { click { selection.draft = pick } }
            }
          }
        }
      }
      View {
        attr {
          marginTop(12f)
          minHeight(50f)
          borderRadius(18f)
          backgroundColor(Design.deep)
          allCenter()
          accessibilityRole(AccessibilityRole.BUTTON)
          accessibility("确定")
        }
        uiText("确定", 16f, Color.WHITE, true)
        event {
          click {
            val index = request.catalogGrades.indexOf(selection.draft)
            if (index >= 0) picker.choose(request, index)
          }
        }
      }
    }
  }
}
