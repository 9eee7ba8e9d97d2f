/*
 * Renders course images in two ways: an inline material image that sizes itself from its measured
 * width, and a full-screen preview sheet that wraps a CourseImageZoomView. The inline view gets
 * its status from m.imageState and shows either the picture or a placeholder with a retry action.
 * Tapping a ready picture calls m.openImagePreview. The sheet's close button and the zoom view's
 * "shrinkToClose" event both call m.closeImagePreview with the same preview object. Both layouts
 * switch on a page width of 768.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.base.event.renderViewDidRemoved
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.ImageView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import kotlin.math.abs

fun ViewContainer<*, *>.renderCourseImagePreview(
    m: LearningController,
    preview: CourseImagePreview
) {
    val pageData = pager.pageData
    // At 768 or wider the sheet is a 580-wide card centered on the page; narrower pages get a
    // full-width sheet pinned to the bottom edge.
    val wide = pageData.pageViewWidth >= 768f
    View {
        attr {
            positionAbsolute()
            left(0f)
            right(0f)
            top(0f)
            bottom(0f)
            // A semi-transparent black scrim covers the whole page behind the sheet.
            backgroundColor(Color(0x4D000000))
            alignItemsCenter()
            if (wide) justifyContentCenter() else justifyContentFlexEnd()
        }
        // The click handler is empty, so tapping the scrim does nothing; only the close button or
        // the zoom view's shrink event closes the preview.
        event own@{ click {} }
        View {
            attr {
                width(if (wide) 580f else pageData.pageViewWidth)
                height(
                    if (wide) minOf(640f, pageData.pageViewHeight * 0.9f)
                    else pageData.pageViewHeight * 0.94f
                )
                backgroundColor(Color.WHITE)
                borderRadius(32f)
                // Clips the header and zoom view to the 32 rounded corners.
                overflow(true)
                flexDirectionColumn()
            }
            View {
                attr {
                    flexDirectionRow()
                    alignItemsCenter()
                    minHeight(58f)
                    paddingLeft(10f)
                    paddingRight(10f)
                }
                // This empty 44-wide spacer matches the close button on the right, which keeps the
                // flexible title centered.
                View { attr { width(44f) } }
                Text {
                    attr {
                        flex(1f)
                        text(preview.title)
                        textAlignCenter()
                        lines(1)
                        fontSize(17f)
                        fontWeightBold()
                        color(Design.parentInk)
                    }
                }
                View {
                    attr {
                        size(44f, 44f)
                        borderRadius(22f)
                        backgroundColor(Design.forest)
                        allCenter()
                        accessibility("关闭")
                        accessibilityRole(AccessibilityRole.BUTTON)
                    }
                    // Draws the close icon at size 20 in white from an embedded PNG data URI.
                    symbol(
                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADG0lEQVR4nO3awVEcMRBG4f4jMM6AzJAjwI7AJgMcgaTQiMBkgJ8K5MIYbS8zkmbLpa+qqy+7M9K77GVly0krkGMFcqxAjhXIsQI5ViDHCuRYgRwrkGMFcqxAjhXIsQI5ViDHrkBPT09XrO9MsGdJ0jf2IUacZ2+ge9Yt81o51Bf2dJwnsoL97Sfn+creRMxmHOgX64p5a3okzvJenOKRs3xmbyJmMw71yPrEvGdaJM7RilM8SLq2jcRsxsHuWbdMy/BInOFUnOJO0g/bSMwuHDCZ2Q3TMiwS746sYG1ZUrAdxOzGQZNNjsQ7IytYW9bOOIWYLjhwskmReFdkBWvL6hCnENMNB082OBLviKxgbVmd4hRiuuICyQZF4tmRFawtq2OcQkx3XCRZ50g8M7KCtWV1jlOIGYILJesUiWdFVrC2rAFxCjHDcLFkOyPxjMgK1pY1KE4hZigumGxjJL4bWcHasgbGKcQMx0WTfTAS34msYG1Zg+MUYqbgwsnOjMRnIytYW9aEOIWYabh4MieSPQvWljUpTjE1UHFGpFOyJsYppgcqNkbKmhynOCRQ8cFIWQfEKQ4LVJwZKeugOMXRgSIr2Gl/ft2OIOYQZ8apDoskZroPxqkOiSRmqo1xqumRxExzRpzMFDdMy9RIYqY4J45efq34bLILiSRmOC4cWcHasl7iVHwn2QVEEjMUF42sYG1Zb+JUfDfZwZHEDMMFIytYW9YjTsUzkh0YScwQXCyygrVlOXEqnpXsoEhiuuNCkRWsLevMOBXPTHZAJDFdcZHICtaW9cE4Fc9ONjmSmG64QGQFa8vaGKfiHckmRhLTBQePrGBtWTvjVLwr2aRIYnbjwJEVrC2rU5yKdyabEEnMLhw0soK1ZXWOU/HuZIMjidmMA3p/oMoaFKfiDMlOR7rI/ygWWYPjVJwjWTvSRf5HMWtSnIqzJHs/0oOka9tIzGYc6p51y7yWNTlOxXmS/RvpTgf/R7FECvbsfs9heuh9nt2B/ncrkGMFcqxAjhXIsQI5ViDHCuRYgRwrkGMFcqxAjhXIsQI5ViDHb1O6dFgRpJaNAAAAAElFTkSuQmCC",
                        20f,
                        Color.WHITE
                    )
                    event { click { m.closeImagePreview(preview) } }
                }
            }
            // The zoom view fills the height left below the header. It receives the image through
            // named string props rather than typed attributes, so these keys must match what
            // CourseImageZoomView reads.
            addChild(CourseImageZoomView()) {
                attr {
                    flex(1f)
                    alignSelfStretch()
                    setProp("imageSource", preview.image.source)
                    setProp("imageTitle", preview.title)
                    // The aspect is width divided by height as a double, so a 1200×800 image gives
                    // 1.5.
                    setProp("imageAspect", preview.image.width.toDouble() / preview.image.height)
                }
                event {
                    register("shrinkToClose") { m.closeImagePreview(preview) }
                }
            }
        }
    }
}

fun ViewContainer<*, *>.renderImageMaterial(
    m: LearningController,
    material: JSONObject,
    source: JSONObject? = null
) {
    val image = m.imageState(material, source)
    val pager = this@renderImageMaterial.pager
    // The identity is captured when the view is built, so a later click passes that value rather
    // than whatever the controller holds at tap time.
    val identity = m.imagePreviewIdentity
    View {
        attr { alignSelfStretch(); marginBottom(20f) }
        if (image.status == "ready") {
            val title = material.optString("title").ifBlank { "课程图片" }
            // This flag turns false once the render view is removed, so a click that arrives after
            // removal does not open a preview.
            var alive = true
            attr {
                accessibility("$title，放大图片")
                accessibilityRole(AccessibilityRole.BUTTON)
            }
            lateinit var picture: ImageView
            // The height starts at 1 so the image has a nonzero height before the first layout
            // reports a width. Later heights are tracked here so unchanged values can be skipped.
            var renderedHeight = 1f
            Image {
                picture = this
                attr {
                    alignSelfStretch()
                    height(renderedHeight)
                    src(image.source)
                    resizeContain()
                    borderRadius(16f)
                    overflow(true)
                }
                event {
                    // A load failure is reported with the same material and source pair that was
                    // used to look up the image state.
                    loadFailure { m.imageFailed(material, image.source, source) }
                }
            }
            event {
                renderViewDidRemoved { alive = false }
                click { if (alive) m.openImagePreview(identity, material, source, image) }
                // Keep the decoded aspect ratio, but bound the height: 440 on wide pages
                // or for asset materials, 300 otherwise.
                layoutFrameDidChange { e ->
                    if (e.width > 0f) {
                        val cap = when {
                            pager.pageData.pageViewWidth >= 768f -> 440f
                            material.optJSONObject("asset") != null -> 440f
                            else -> 300f
                        }
                        // The height is width times height over width, clamped to between 1 and
                        // the cap. For example, a width of 350 with a 1600×1200 image gives 262.5,
                        // which is kept; an 800×1600 image gives 700, which is clamped to 300 or
                        // 440.
                        val target =
                            (e.width * image.height / image.width).coerceIn(1f, cap)
                        // Only changes larger than half a point are applied, so small rounding
                        // differences between frame events do not cause repeated height writes.
                        if (abs(target - renderedHeight) > 0.5f) {
                            renderedHeight = target
                            picture.attr { height(target) }
                        }
                    }
                }
            }
        } else {
            // Any non-ready status shows this placeholder. "error" shows an unavailable message
            // with a retry action, and every other status is treated as still loading.
            View {
                attr {
                    minHeight(100f)
                    padding(16f)
                    borderRadius(16f)
                    backgroundColor(Design.paper)
                    justifyContentCenter()
                }
                uiText(
                    if (image.status == "error") "图片暂不可用" else "正在加载图片…",
                    15f,
                    Design.soft
                )
                if (image.status == "error") {
                    View {
                        // The minimum height of 44 gives the retry text a usable tap target.
                        attr { minHeight(44f); justifyContentCenter() }
                        uiText("重试", 15f, Design.forest, true)
                        event { click { m.retryImage(material, source) } }
                    }
                }
            }
        }
    }
}
