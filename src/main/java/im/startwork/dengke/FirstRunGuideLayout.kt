/*
 * Chooses the guide layout from the window size: of classifies the window as landscape, wide or
 * short, picks font sizes from that, then derives content width and a hero scale that fits the
 * space left over. Only landscape windows get the side-by-side arrangement.
 */
package im.startwork.dengke

import kotlin.math.min

/**
 * 引导页版式：宽屏横向时为图左文右的左右构图，其余为单列。
 */
data class FirstRunGuideLayout(
    val sideBySide: Boolean,
    val contentWidth: Float,
    val titleSize: Float,
    val detailSize: Float,
    val heroScale: Float,
) {
  companion object {
    /** 顶栏高度。 */
    const val TOP_BAR = 61f
    /** 底部操作区高度。 */
    const val BOTTOM_BAR = 108f
    /** 宽屏下底部留白占窗口高度的比例。 */
    const val LANDSCAPE_BOTTOM_SPACE = 0.2f
    /** 宽屏左右构图中文字列的固定基准宽（逻辑 px）。 */
    const val TEXT_COLUMN = 460f

    fun of(width: Float, height: Float): FirstRunGuideLayout {
      // Landscape needs width of at least 900 and more width than height. Any width of at least
      // 600 counts as wide, and short applies only to narrow windows under 700 tall.
      val landscape = width >= 900f && width > height
      val wide = landscape || width >= 600f
      val short = !wide && height < 700f
      val titleSize = when {
        wide -> 42f
        short -> 28f
        else -> 34f
      }
      val detailSize = when {
        wide -> 19f
        short -> 15f
        else -> 16f
      }
      if (landscape) {
        val contentWidth = min(width, 1180f)
        // Scale is the smaller of the horizontal room beside the text column and a 64 gap over a
        // 390 base, and 80% of the height minus the bars over a 400 base, capped at 1.7. For
        // 1280×800: contentWidth 1180 gives 1.68 and the height term gives (640−169)/400 = 1.1775,
        // so the result is 1.1775.
        val heroScale = min(
            1.7f,
            min(
                (contentWidth - TEXT_COLUMN - 64f) / 390f,
                (height * 0.8f - TOP_BAR - BOTTOM_BAR) / 400f,
            ),
        )
        return FirstRunGuideLayout(
            sideBySide = true,
            contentWidth = contentWidth,
            titleSize = titleSize,
            detailSize = detailSize,
            heroScale = heroScale.coerceAtLeast(0.5f),
        )
      }
      val contentWidth = min(width, if (wide) 680f else 560f)
      val titleHeight = titleSize * 1.25f * 2f
      val detailHeight = detailSize * 1.6f * 3f
      // Estimates two title lines at 1.25 line height plus three detail lines at 1.6, plus
      // spacing. For 390×844 this is 85 + 76.8 + 42 = 203.8, and the scale becomes min(1.25, 1,
      // 1.178) = 1.0.
      val textBlock = titleHeight + detailHeight + if (wide) 52f else if (short) 30f else 42f
      val heroScale = min(
          if (wide) 1.6f else 1.25f,
          min(contentWidth / 390f, (height - TOP_BAR - BOTTOM_BAR - textBlock) / 400f),
      )
      return FirstRunGuideLayout(
          sideBySide = false,
          contentWidth = contentWidth,
          titleSize = titleSize,
          detailSize = detailSize,
          heroScale = heroScale.coerceAtLeast(0.5f),
      )
    }
  }
}
