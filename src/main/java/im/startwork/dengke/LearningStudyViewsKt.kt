/*
 * Renders two parts of a study screen that the learning controller drives: an illustration block
 * and a full-screen practice sheet for a word card. The illustration reads the controller's load
 * state for one image asset. It shows either the image or a placeholder, and it reports load
 * failures and retry taps back to the controller. The practice sheet places a dimmed backdrop
 * under a panel whose size and position are recomputed from the page dimensions. It hands the
 * header, scratch pad, question list and inputs to helper renderers, which the version lambdas
 * re-trigger. Close and question actions first check that the sheet still belongs to the card it
 * was built for.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

fun ViewContainer<*, *>.renderStudyIllustration(m: LearningController, item: JSONObject, maxWidth: Float) {
  // Nothing renders unless the item has an image asset and a non-blank image meaning, because that
  // meaning serves as both the caption and the accessibility label.
  val asset = studyAssetMaterial(item, "image") ?: return
  val alt = item.optJSONObject("media")?.optString("imageMeaning") ?: ""
  if (alt.isBlank()) return
  // The state is read once while building, so the branch below reflects the status at that moment
  // and only changes when the view is rebuilt.
  val imageState = m.imageState(asset)
  // The square is capped at 260, so with a maxWidth of 200 the image or placeholder is 200 by 200.
  val size = minOf(260f, maxWidth)
  View {
    attr {
      marginTop(24f)
    }
    if (imageState.status == "ready") {
      Image {
        attr {
          size(size, size)
          src(imageState.source)
          resizeContain()
          accessibility("图示：$alt")
        }
        event {
          // The source that failed is passed along with the asset, so the failure is tied to the
          // exact source that was tried.
          loadFailure { m.imageFailed(asset, imageState.source) }
        }
      }
    } else {
      View {
        attr {
          size(size, size)
          justifyContentCenter()
          accessibilityRole(AccessibilityRole.BUTTON)
          accessibility("重新加载插画")
        }
        event {
          click {
            // Taps during loading do nothing, and a retry starts only from the error state.
            if (imageState.status == "error") m.retryImage(asset)
          }
        }
        Text {
          attr {
            text(
              when (imageState.status) {
                "error" -> "图片暂不可用，点此重试"
                else -> "正在加载图片…"
              },
            )
            fontSize(15f)
            color(Design.soft)
          }
        }
      }
    }
    // The caption appears in every state, including while the image is loading or has failed.
    Text {
      attr {
        text("图示：$alt")
        fontSize(13f)
        color(Design.soft)
        marginTop(8f)
      }
    }
  }
}

fun ViewContainer<*, *>.renderStudyCardPracticeSheet(
  m: LearningController,
  paper: LearningScratchPaper,
  scratchRevision: () -> Int,
  version: () -> Int,
  inputVersion: () -> Int,
  covered: () -> Boolean,
  header: ViewContainer<*, *>.() -> Unit,
  question: ViewContainer<*, *>.() -> Unit,
) {
  fun pageWidth(): Float = pager.pageData.pageViewWidth
  fun pageHeight(): Float = pager.pageData.pageViewHeight
  // Pages at least 768 wide get a fixed 580-wide sheet, and side() centres it: at a width of 1024
  // each side is (1024 - 580) / 2 = 222. Narrower pages use the full width, with sides of 0.
  fun sheetWidth(): Float = if (pageWidth() >= 768f) 580f else pageWidth()
  fun side(): Float = (pageWidth() - sheetWidth()) / 2f
  // On wide pages the height is capped at 660 and the sheet is centred, so a page 800 high gives
  // 660 and a top of 70. On narrow pages the sheet is the height minus 20 and sits at a top of 20,
  // so it reaches the bottom edge. Both results are clamped at 0.
  fun sheetHeight(): Float {
    val width = pageWidth()
    val height = pageHeight()
    return if (width >= 768f) {
      minOf(660f, maxOf(0f, height - 40f))
    } else {
      maxOf(0f, height - 20f)
    }
  }
  // The identity is captured once at build time, and current() compares it against the
  // controller's live card so that a stale sheet cannot act on a different card.
  val identity = m.cardIdentity()
  // Actions only apply while this card's practice sheet is still the one on screen.
  fun current(): Boolean = m.isCardPractice && m.screen != "practiceQuestions" && identity == m.cardIdentity()
  // The scratch pad needs the tablet page parameter, a sheet at least 380 wide, a screen other
  // than completion, and no question video playing.
  fun scratchAvailable(): Boolean {
    val tablet = pager.pageData.params.optBoolean("tablet")
    return tablet && sheetWidth() >= 380f && m.screen != "practiceComplete" && !m.questionVideo.watching
  }
  View {
    attr {
      positionAbsolute()
      left(0f)
      right(0f)
      top(0f)
      bottom(0f)
      setProp("dengkeAccessibilityHidden", covered())
    }
    View {
      attr {
        positionAbsolute()
        left(0f)
        right(0f)
        top(0f)
        bottom(0f)
        backgroundColor(Color(0x66000000))
      }
      // Swallows taps on the backdrop.
      event { click { } }
    }
    View {
      attr {
        positionAbsolute()
        left(side())
        right(side())
        top(
          if (pageWidth() >= 768f) {
            (pageHeight() - sheetHeight()) / 2f
          } else {
            20f
          },
        )
        height(sheetHeight())
        borderRadius(32f)
        overflow(true)
        backgroundColor(Design.paper)
        accessibility("词卡练习")
      }
      View {
        attr {
          height(56f)
          flexDirectionRow()
          alignItemsCenter()
          paddingLeft(16f)
          paddingRight(16f)
        }
        // These start coordinates are shared between the pan start and end events below and are
        // reset on each new drag.
        var dragStartX = 0f
        var dragStartY = 0f
        View {
          attr {
            size(44f, 44f)
            borderRadius(22f)
            allCenter()
            border(Border(0.5f, BorderStyle.SOLID, Design.line))
            accessibilityRole(AccessibilityRole.BUTTON)
            accessibility("关闭")
          }
          symbol(
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADG0lEQVR4nO3awVEcMRBG4f4jMM6AzJAjwI7AJgMcgaTQiMBkgJ8K5MIYbS8zkmbLpa+qqy+7M9K77GVly0krkGMFcqxAjhXIsQI5ViDHCuRYgRwrkGMFcqxAjhXIsQI5ViDHrkBPT09XrO9MsGdJ0jf2IUacZ2+ge9Yt81o51Bf2dJwnsoL97Sfn+creRMxmHOgX64p5a3okzvJenOKRs3xmbyJmMw71yPrEvGdaJM7RilM8SLq2jcRsxsHuWbdMy/BInOFUnOJO0g/bSMwuHDCZ2Q3TMiwS746sYG1ZUrAdxOzGQZNNjsQ7IytYW9bOOIWYLjhwskmReFdkBWvL6hCnENMNB082OBLviKxgbVmd4hRiuuICyQZF4tmRFawtq2OcQkx3XCRZ50g8M7KCtWV1jlOIGYILJesUiWdFVrC2rAFxCjHDcLFkOyPxjMgK1pY1KE4hZigumGxjJL4bWcHasgbGKcQMx0WTfTAS34msYG1Zg+MUYqbgwsnOjMRnIytYW9aEOIWYabh4MieSPQvWljUpTjE1UHFGpFOyJsYppgcqNkbKmhynOCRQ8cFIWQfEKQ4LVJwZKeugOMXRgSIr2Gl/ft2OIOYQZ8apDoskZroPxqkOiSRmqo1xqumRxExzRpzMFDdMy9RIYqY4J45efq34bLILiSRmOC4cWcHasl7iVHwn2QVEEjMUF42sYG1Zb+JUfDfZwZHEDMMFIytYW1YjTsUzkh0YScwQXCyygrVlOXEqnpXsoEhiuuNCkRWsLevMOBXPTHZAJDFdcZHICtaW9cE4Fc9ONjmSmG64QGQFa8vaGKfiHckmRhLTBQePrGBtWTvjVLwr2aRIYnbjwJEVrC2rU5yKdyabEEnMLhw0soK1ZXWOU/HuZIMjidmMA3p/oMoaFKfiDMlOR7rI/ygWWYPjVJwjWTvSRf5HMWtSnIqzJHs/0oOka9tIzGYc6p51y7yWNTlOxXmS/RvpTgf/R7FECvbsfs9heuh9nt2B/ncrkGMFcqxAjhXIsQI5ViDHCuRYgRwrkGMFcqxAjhXIsQI5ViDHb1O6dFgRpJaNAAAAAElFTkSuQmCC",
            22f,
            Design.forest,
          )
          event {
            click { if (current()) m.closeCardPractice() }
          }
        }
        View {
          renderPracticeHeader(version, header)
        }
        // The scratch pad is rebuilt whenever the version or scratch availability changes, for
        // example when a video starts or stops.
        vbind(
          {
            version()
            scratchAvailable()
          },
          {
            renderPracticeScratchPad(m, paper, scratchRevision, this@renderStudyCardPracticeSheet)
          },
        )
        View {
          attr {
            width(52f)
            minHeight(44f)
            allCenter()
            accessibilityRole(AccessibilityRole.BUTTON)
            accessibility("题目")
          }
          Text {
            attr {
              text("题目")
              fontSize(17f)
              color(Design.forest)
            }
          }
          event {
            click { if (current()) m.showPracticeQuestions() }
          }
        }
        // A clear downward swipe on the header row closes the sheet.
        event {
          pan { event ->
            when (event.state) {
              "start" -> {
                dragStartX = event.pageX
                dragStartY = event.pageY
              }
              "end" -> {
                val dy = event.pageY - dragStartY
                val dx = kotlin.math.abs(event.pageX - dragStartX)
                // Starting at (100, 100) and ending at (130, 200) gives dy 100 and dx 30; because
                // 100 is above 72 and above 45, the sheet closes. A drag with dy 80 and dx 60
                // would need dy above 90, so it leaves the sheet open.
                if (dy > 72f && dy > dx * 1.5f && current()) m.closeCardPractice()
              }
            }
          }
        }
      }
      // The questions scroll inside a list that takes whatever height remains below the 56-point
      // header.
      List {
        attr {
          flex(1f)
        }
        View {
          renderPracticeQuestions(version, m, question)
        }
      }
      // renderPracticeBindUpdate runs again each time the key computed from the version, scratch
      // revision, paper and controller changes.
      vbind(
        {
          practiceRevisionKey(version, scratchRevision, paper, this@renderStudyCardPracticeSheet, m)
        },
        {
          renderPracticeBindUpdate(paper, this@renderStudyCardPracticeSheet, m, scratchRevision)
        },
      )
      View {
        // The inputs receive the identity captured at build time, the same one that current()
        // checks.
        renderPracticeInputs(version, inputVersion, m, identity, this@renderStudyCardPracticeSheet)
      }
    }
  }
}
