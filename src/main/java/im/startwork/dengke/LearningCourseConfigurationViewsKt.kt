/*
 * Renders the parent-side course settings screens. renderCourseConfiguration adds a 12-unit spacer
 * and then draws one form, chosen by the controller's parent page key. parentCourseDetailLink
 * draws a tappable row with an icon tile, a title and subtitle, and a trailing glyph. Rows after
 * the first are preceded by a divider, so callers pass first = false for every row except the
 * leading one.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Text

/**
 * Draws a half-unit line in the parent line colour, used only to separate consecutive detail rows.
 */
private fun ViewContainer<*, *>.configDivider() {
  View {
    attr {
      height(0.5f)
      backgroundColor(Design.parentLine)
    }
  }
}

internal fun ViewContainer<*, *>.renderCourseConfiguration(
  m: LearningController,
  inputVersion: () -> Int,
) {
  View { attr { height(12f) } }
  // Any other page key leaves just the spacer on screen. Only the speedrun form receives
  // inputVersion.
  when (m.parent.page) {
    "parentScoring" -> renderScoringForm(m)
    "parentSpeedrunSettings" -> renderSpeedrunForm(m, inputVersion)
    "parentInputSettings" -> renderInputSettingsForm(m)
    "parentReviewSettings" -> renderReviewForm(m)
    "parentArrangement" -> renderArrangementForm(m)
  }
}

internal fun ViewContainer<*, *>.parentCourseDetailLink(
  title: String,
  image: String,
  subtitle: String,
  first: Boolean = true,
  danger: Boolean = false,
  enabled: Boolean = true,
  action: () -> Unit,
) {
  // Pages 768 or more wide get a 20-unit side inset and narrower ones get 16. For example, a width
  // of 800 gives 20 and a width of 375 gives 16.
  val wide = pager.pageData.pageViewWidth >= 768f
  val inset = if (wide) 20f else 16f
  if (!first) {
    configDivider()
  }
  View {
    attr {
      flexDirectionRow()
      alignItemsCenter()
      paddingLeft(inset)
      paddingRight(inset)
      paddingTop(14f)
      paddingBottom(14f)
      // A disabled row is still drawn, dimmed to 45% opacity, and the click handler below ignores
      // taps on it.
      opacity(if (enabled) 1f else 0.45f)
      accessibility (title)
    }
    View {
      attr {
        size(40f, 40f)
        borderRadius(12f)
        // With danger set, the mint tile and parent-coloured icon change to a faint coral tint and
        // a coral icon.
        backgroundColor(if (danger) Design.coral.opacity(0.08f) else Design.parentMintSoft)
        allCenter()
        marginRight(14f)
      }
      symbol(image, 19f, if (danger) Design.coral else Design.parent)
    }
    View {
      attr {
        flex(1f)
        marginRight(10f)
      }
      Text {
        attr {
          text(title)
          fontSize(16f)
          fontWeightSemiBold()
          color(Design.parentInk)
        }
      }
      Text {
        attr {
          text(subtitle)
          fontSize(12.5f)
          color(Design.parentSoft)
          marginTop(3f)
        }
      }
    }
    symbol(
      "data:image/png;base64," +
        ("iVBORw0KGgoAAAANSUhEUgAAAEgAAABIZYYTSMMH0kDEIWYDzvuMKHU4tM0b5Z7AFJPI7FKQcV3XpRaJCsNOfrJTvrHOXUHUf8JBGoVs8Ho8e+awICh3w7202o4TIQovTUHMQktCWYQPDyLBtZKOLYDqSBCJaHnYBGOnQuC8QtsbzmdeS62cXh6MoTPedLFJpOHxbgaaE819nJBFNNitFZlGByQhAGDObpjXt7B2TrmxVZyn4IU7mmBX7p6d3Pkem3aehYHXKOmrOadvKBZWF2JcTRTPmwlR9GVkTBU2IZaEmM9jZxE1lENWMoxLXaQ5arpBvHtaodNNMdtunDx5LDOz9TCyyqS092zZYvoAJAiNBdL3SmQKB0+2Tt1MoCrbYLqiEI44GZDyTpMC9OBMBQQhZftG6EGQ1QB64XMMRS49tR5PX01wMqLHYg1P6WdMRFilsoDoPuNAQ8uYMOyELJabI444GAwvUdMHEVYKBMRbO01TUBq9O2+0C3hGwmmHSDF6k9j29tnuxOyP9YZaqgomepsAEQVq2shl694XiSE5N1h+ktiw4VYvwEuRMHGICKOliUJWIEzpHLOONjvBIAIMSlOFtAGLDQOpINPQrGaV7OaHukCCVgpc0xVEFPAWHB7UypWfgt=="),
      14f,
      Design.parentFaint,
    )
    event {
      click {
        if (enabled) {
          action()
        }
      }
    }
  }
}
