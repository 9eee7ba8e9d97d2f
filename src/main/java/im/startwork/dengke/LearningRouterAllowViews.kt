/*
 * Draws a router allow prompt for a parent and a second dialog where the parent types a custom
 * number of minutes. renderRouterAllowSheet builds a full-screen overlay: a dimmed backdrop, a
 * sheet with fixed-minute buttons, a custom-duration button and a cancel button, and then the
 * custom dialog when request.custom is set. Every action goes to controller.parentDevices using
 * the same request object. Blocks that call version() are rebuilt when it changes, so the enabled
 * state, error text and custom mode are read again from devices and request.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.BorderRectRadius
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.ListView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

internal const val routerAllowOpenerFocusID = "router-allow-open"
/**
 * Tag for the sheet's title text; routerAllowCustomCancelFocusID below tags the cancel button of
 * the custom dialog.
 */
internal const val routerAllowHeadingFocusID = "router-allow-heading"
internal const val routerAllowCustomCancelFocusID = "router-allow-custom-cancel"
/**
 * A wide page (width 768 or more) gets a centred card that is at most 420 wide. A narrow page gets
 * a full-width sheet pinned to the bottom edge.
 */
internal fun ViewContainer<*, *>.renderRouterAllowSheet(controller: LearningController, request: LearningParentDevices.AllowDialog, version: () -> Int) {
    val devices=controller.parentDevices
    // Closes only while this request is still the current one, so a second tap, or a sheet that is
    // no longer current, does nothing.
    fun dismiss()=if(devices.currentAllow(request)) devices.closeAllow(request) else Unit
    val page=pager.pageData
    val wide=page.pageViewWidth>=768f
    // For example, width 1024 gives min(420, 976) = 420, and width 375 gives a 375-wide sheet.
    val sheetWidth=if(wide)420f.coerceAtMost(page.pageViewWidth-48f) else page.pageViewWidth
    // Keeps 48 free around the sheet and never goes below 1. For example, height 800 gives 752.
    val sheetMaxHeight=(page.pageViewHeight-48f).coerceAtLeast(1f)
    // Set while the List is built, so the content's layout callback further down can shrink that
    // same List.
    var measuredSheetScroller:ListView<*,*>?=null
    View {
        attr {
            positionAbsolute(); left(0f); right(0f); top(0f); bottom(0f)
            alignItemsCenter()
            // A wide page centres the card vertically, and a narrow page pushes the sheet to the
            // bottom.
            if(wide)justifyContentCenter() else justifyContentFlexEnd()
        }
        View { // 背景遮罩：点击关闭（自定义输入时除外），且对无障碍隐藏。
            attr { absolutePositionAllZero(); backgroundColor(Color(0x7A000000)); setProp("dengkeAccessibilityHidden",true) }
            event { click { if(!request.custom)dismiss() } }
        }
        View {
            attr {
                // On narrow pages the bottom corners are square, so the sheet sits flush with the
                // screen edge.
                width(sheetWidth); borderRadius(BorderRectRadius(32f,32f,if(wide)32f else 0f,if(wide)32f else 0f))
                backgroundColor(Design.parentPaper); overflow(true); version()
                // While the custom dialog is open, this sheet is invisible and also hidden from
                // accessibility, so only one dialog can be reached.
                visibility(!request.custom); setProp("dengkeAccessibilityHidden",request.custom)
            }
            List {
                // 固定高度只做安全上限，内容测量后再收到实际高度。
                measuredSheetScroller=this
                attr { width(sheetWidth); height(sheetMaxHeight) }
                View {
                    attr {
                        width(sheetWidth)
                        paddingLeft(24f); paddingRight(24f); paddingTop(if(wide)28f else 12f); paddingBottom(if(wide)24f else 22f)
                    }
                    // A drag-handle bar that appears only on the narrow bottom-sheet layout.
                    if(!wide)View { attr { size(40f,6f); borderRadius(3f); alignSelfCenter(); backgroundColor(Color(0x261A1F36)); marginBottom(16f) } }
                    View {
                        attr {
                            size(48f,48f); borderRadius(16f); backgroundColor(Design.parentMint)
                            allCenter(); marginBottom(16f)
                        }
                        symbol("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGK0lEQVR4nO2Zi03bbBiFzzsB7gQ1E2AmqDNBwwR1JiCZoHQCwgQkEzSdoGYCzASECXAm4H8+uUj9Hcd3O1TKIx2dSMTfe3wS34LpRCmngio4FVTBqAW9vb152HcUSXKvm5CilZkt8NEYu6Aldo26cEdJc3wUxi7oFfNQF1IK+oSPwtgFpdgZ6sKOgjx8FMYuaIldoy78MLMbjcSoBTn+lBSp+Tdph5ZjluMYvaB/jVNBFZwKquBUUAWngio4FVTBUQriUh9gX5CHQmW41wFyJChFjljZ6wczS/BRGa0gSvmKhZKmyFc7tpI2KKasX/jgGBoUivmGLZGH+iRFc4pa44NhaBD+FHMjydewbCUtKGqD946hXqGYALtFocYlVlZUgvdGrwVRTijpJ/LQMUjRFSXF6oneCqKcSNI9qssT2qBYGSk7luBurQDzkCNUdmK/QHWZmdlKPdBLQeyQKyZSNQ9oJYphB1K8NszwsCmKlN0iVLFixgzvhKFOEPwei1TOC5oTeIN3hplTbIk+ozI6l2SoNQSNVH1YLQjpdqZ3mD/HblEZM+twuLUuiHChpN/oEDsUEi7BB4McARar/Ae4ibU8cbcq6E8oV46HinhCU0JtNQLk8cV5DV2gIlI0sRYfVtuCXDmhinHluG9Oio8GmTws1uGSYjJN8EYYagRBIh0+7+yQT5AUHx2y+coedM9QEVdk2+C1aVPQM+armEsCJPjRIF+APaIituQ7x2tjqDYMj3T427Ng+BIfBGZ72HcUKWPFvAW+B++dY7eoiJk1uKo1LegV81CeFzPzNSDMvsci/Z875s7xPXj/VsX3SSnbfMJrYagWDJxiP1ERVwzd4IPA7Hss0j4Hd5ZtpljnvE0KWmLXKM+DmYUaCOYeKsfxYma+DsC2sYofS+7Ybo5XYqgWDHvGfO0zswbHdBOYeY9FOswPK/lPK9tHKj5nbtnuHK/EUCUMCrBHVMQnhqV4rzDT7Vikw6zNLFIJrOFhr6iIS7ZP8FLqFjTHblGeJ4YEeK8wr3M577BWgl2gPAvWWOKl1C3ILXSN8tQa0gRm9VaOg/VulN0e5PlhJYfnO3ULilV8sptYy4fAIphzj0U6zNoalONgzVDZc2OeB6txcfkwBTHjHot0mLU1LMfBuqFGKOgZ87XPufXwxM767jAtOoTfWVuLchysHWCPKE/Cmpd4KYYqYcgbtgcDam1fBcu/Yh4qYm0ty3mH9Vvnr3yDg/VbD6gDy6fYGcqzto7lOFi/df7KNzhYf6vi55pzG+4QW1s/5QTYI8rzxPrub6XULSjW8CfpJRYpY8m6N+oB1g01wkk61sAFDQXZQ41QkPt0r1GeBUPc3z4sZL/RCDeKc+wW5UkYUnmpPCZkf8QClKfWh1u3oABzg4r4xKAU/3CQ28NeURGX5E7wUmoV5GDYVsVXspkN9HNHV8gcqfjnjhcz81UDQ7Vg2BK7Rnlihk3wDweZf2Oh9rkj8xyvxFAtGDbFfqIirhi4wT8MfeWtXZCDoSl2hvJsGXiOfxjI+oz52mdHVg+vhaHaMDRS8THtWDB4iR8dcs6xW1TEzBqcMxsV5GD4VsUna8clwxP8aJAvwB5RES9m5qsBhhpBgEiHv0UpciVtdQTI5isrx0NFXJFtg9emcUEOgsQqfvRwJGhiI98bkcnDfqMAFfFgNR4t8rQtyIWIVXzCdiTIfVpbjQB5fGVXrAAVsUMheRK8Ea0KchAqVPaJHSJFE2sRqgnkCDCXw0OHmFjLh+rWBTkIF+nw+eidOeHu8N5h/jW2RGXMrMFVK0+nghyEXEn6hsrYKrsN2OCdYeYUu0W+yllbxx/dDHWGwCtVl+SIJa0k/SJ4iteGGR72FUXifKJq1taxHEcvBTnYgUjVh9vfJGiDYmXs2KEEd2sF2BlyhJKmKEB1mVmHw+pveivIwY6Fynb6fefGZoemlBOrJ3otyEFJAbZEX9CYPKA55SR4bxgaBIqaYkv0GQ3JC3LFbPDeMTQoFBUpK6rvw84dTq6YlQZk8ILeoagpFopzBGr7rXpBGxRTjPPBMTQ6lBVgobK731AZ7vUFcjyhFDliZa9dKQk+Kkcp6F/iVFAFp4Iq+A9b0XFnuH/s7gAAAABJRU5ErkJggg==",22f,Design.parent)
                    }
                 Text {
                           attr {
                                text(request.title)
                                fontSize(22f)
                                fontWeight800()
                                color(Design.parentInk)
                                setProp("dengkeAccessibilityFocusID",routerAllowHeadingFocusID)
                            }
                        }
                    Text {
                        attr { text(request.message); fontSize(14.5f); lineSpacing(4f); color(Design.parentSoft); marginTop(8f); marginBottom(24f) }
                    }
                    // Rebuilt whenever version() changes, so allowed is checked again and the
                    // buttons' opacity, disabled flag and click guard stay in step.
                    vbind({ version() }) {
                        val allowed=devices.canAllow(request)
                        // Each fixed duration passes its minute count to devices.allow with the
                        // same request.
                        listOf(15,30,60).forEach { minutes ->
                            View {
                                attr {
                                    minHeight(54f); paddingLeft(12f); paddingRight(12f); borderRadius(16f); marginBottom(8f)
                                    // A disabled button stays visible at 45% opacity. Its click
                                    // handler tests the allowed value captured when the block was
                                    // built.
                                    backgroundColor(Design.parentDeep); allCenter(); opacity(if(allowed)1f else .45f)
                                    accessibility("放行 $minutes 分钟"); accessibilityRole(AccessibilityRole.BUTTON)
                                    setProp("dengkeAccessibilityDisabled",!allowed)
                                }
                                Text { attr { text("放行 $minutes 分钟"); fontSize(16f); fontWeight700(); color(Color.WHITE); textAlignCenter() } }
                                event { click { if(allowed)devices.allow(minutes,request) } }
                            }
                        }
                        View {
                            attr {
                                minHeight(54f); paddingLeft(12f); paddingRight(12f); borderRadius(16f); marginBottom(8f)
                                backgroundColor(Color.WHITE); allCenter(); opacity(if(allowed)1f else .45f)
                                accessibility("自定义时长"); accessibilityRole(AccessibilityRole.BUTTON)
                                setProp("dengkeAccessibilityDisabled",!allowed)
                            }
                            Text { attr { text("自定义时长"); fontSize(16f); fontWeight700(); color(Design.parent); textAlignCenter() } }
                            event { click { if(allowed)devices.customAllow(request) } }
                        }
                    }
                    View {
                        attr { minHeight(44f); allCenter(); accessibility("取消临时放行"); accessibilityRole(AccessibilityRole.BUTTON) }
                        Text { attr { text("取消"); fontSize(15f); fontWeight600(); color(Design.parentSoft) } }
                        // Local to this button build, so focus moves at most once per build even
                        // though layout callbacks run many times.
                        var cancelFocused=false
                        // 弹窗首次布局时把无障碍焦点移到取消按钮，只移一次。
                        event {
                            layoutFrameDidChange {
                                // Does nothing once the request is no longer current, so focus is
                                // never pulled to a closed sheet.
                                if(!cancelFocused&&devices.currentAllow(request)){cancelFocused=true; this@View.accessibilityFocus()}
                            }
                            click { dismiss() }
                        }
                    }
                    // 按内容实际高度收缩列表，不超过安全上限。
                    event {
                        // The content view reports its real height. For example, content of 600
                        // with a limit of 752 shrinks the List to 600, and content of 900 keeps it
                        // at 752. A zero height is ignored, so the List never collapses.
                        layoutFrameDidChange { frame ->
                            val measuredHeight=frame.height.coerceAtMost(sheetMaxHeight)
                            if(measuredHeight>0f)measuredSheetScroller?.attr{height(measuredHeight)}
                        }
                    }
                }
            }
        }
        // Added after the sheet, so the custom dialog is drawn above it. It is rebuilt when either
        // version() or request.custom changes.
        vbind({ version(); request.custom }) { if(request.custom)routerCustomAllow(devices,request,version) }
    }
}

/**
 * Needs the pager to be a LearningPage, because it reads systemFontScale from it. The input, the
 * error line and both buttons all act on the same request through devices.
 */
private fun ViewContainer<*, *>.routerCustomAllow(devices:LearningParentDevices,request:LearningParentDevices.AllowDialog,version:()->Int){
    val page=pager as LearningPage
    // Floored at 1, so a small system font never shrinks the dialog's sizes.
    val systemFontScale=page.systemFontScale.toFloat().coerceAtLeast(1f)
    val viewWidth=page.pageData.pageViewWidth
    val viewHeight=page.pageData.pageViewHeight
    val dialogMargin=48f
    View {
        attr {
            // The dialog is viewWidth - 48 wide, capped at 310, or at 360 when the font scale is
            // above 1.3. The rest of the width is split evenly between the two sides. For example,
            // width 375 at scale 1 gives min(327, 310) = 310, which leaves 32.5 on each side.
            positionAbsolute(); left((viewWidth-(viewWidth-dialogMargin).coerceAtMost(if(systemFontScale>1.3f)360f else 310f))/2f); right((viewWidth-(viewWidth-dialogMargin).coerceAtMost(if(systemFontScale>1.3f)360f else 310f))/2f)
            // 大字或横屏时顶距固定为 24，否则取高度的 22%，至少 24。
            top(if(systemFontScale>1.3f||viewWidth>viewHeight)24f else (viewHeight*.22f).coerceAtLeast(24f)); borderRadius(16f); backgroundColor(Color.WHITE); overflow(true)
        }
        Text {
            attr { text(request.customTitle); fontSize(17f); fontWeightSemiBold(); color(Design.parentInk); textAlignCenter(); marginTop(22f); marginLeft(16f); marginRight(16f) }
        }
        Text {
            attr { text("填 1 到 600 之间的分钟数，到时自动断开。"); fontSize(13f); color(Design.parentSoft); textAlignCenter(); marginTop(6f); marginLeft(16f); marginRight(16f); marginBottom(14f) }
        }
        View {
            attr { marginLeft(16f); marginRight(16f); borderRadius(8f); backgroundColor(Design.parentPaper); paddingLeft(10f); paddingRight(10f) }
            Input {
                attr {
                    // 输入框高度随系统字号放大，至少 40。
                    val inputHeight=24f*systemFontScale+12f
                    // For example, scale 1 gives 36, which is raised to 40, and scale 1.5 gives
                    // 48.
                    height(inputHeight.coerceAtLeast(40f)); text(request.minutes); placeholder("分钟数"); placeholderColor(Design.parentFaint)
                    fontSize(15f); color(Design.parentInk); keyboardTypeNumber(); maxTextLength(3); returnKeyTypeDone(); autofocus(true); accessibility("放行分钟数")
                }
                // Every edit passes the raw text to editAllowMinutes. Pressing the keyboard's done
                // key submits through allowCustom, just like the confirm button.
                event { textDidChange { devices.editAllowMinutes(request,it.text) }; inputReturn { devices.allowCustom(request) } }
            }
        }
        vbind({ version() }) {
            // The error line is shown only when request.problem is non-empty. It is read again on
            // each version change.
            if(request.problem.isNotEmpty())Text { attr { text(request.problem); fontSize(12.5f); color(Design.coral); marginTop(8f); marginLeft(16f); marginRight(16f) } }
        }
        // 一个物理像素高的分隔线。
        View { attr { height(1f/pager.pageData.density); backgroundColor(Design.parentLine); marginTop(16f) } }
        View {
            // The button row grows with the font scale but is never lower than 48. For example,
            // scale 1 gives 34, raised to 48, and scale 2 gives 56.
            attr { flexDirectionRow(); height((22f*systemFontScale+12f).coerceAtLeast(48f)) }
            View {
                attr { flex(1f); allCenter(); accessibility("取消自定义时长"); accessibilityRole(AccessibilityRole.BUTTON); setProp("dengkeAccessibilityFocusID",routerAllowCustomCancelFocusID) }
                Text { attr { text("取消"); fontSize(16f); color(Design.parent) } }
                // Closes the whole request, not just the custom dialog. It is ignored if the
                // request is no longer current.
                event { click { if(devices.currentAllow(request))devices.closeAllow(request) } }
            }
            vbind({ version() }) {
                // Checked again on every version change, so the confirm button enables itself once
                // devices.canAllow accepts the request.
                val allowed=devices.canAllow(request)
                View {
                    attr { flex(1f); allCenter(); opacity(if(allowed)1f else .4f); accessibility("放行"); accessibilityRole(AccessibilityRole.BUTTON); setProp("dengkeAccessibilityDisabled",!allowed) }
                    Text { attr { text("放行"); fontSize(16f); fontWeightSemiBold(); color(Design.parent) } }
                    event { click { if(allowed)devices.allowCustom(request) } }
                }
            }
        }
    }
}
