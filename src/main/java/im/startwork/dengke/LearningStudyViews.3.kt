/*
 * Builds the page body for one study item inside a DivView. The body holds a title and subtitle,
 * an optional row that expands or collapses the linked readings, the item's videos, and the
 * current section as selectable text or blocks. On the last section it also adds an illustration
 * and an example. LearningController supplies the data and the expanded flag, and the revision
 * lambda is read inside vbind blocks so that changing it rebuilds those parts. The selection owner
 * is cleared before any click that changes content, and layout changes update the retained scroll
 * and the video viewport.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Assumes the receiver is the study page's container, because it sets the container's own width
 * and padding before adding children; section may be null, and then only the block branch runs,
 * with an empty list.
 */
private fun DivView.renderStudyItemLayout(
    controller: LearningController,
    section: StudySection?,
    owner: LearningTextSelectionOwner,
    revision: () -> Int,
    viewport: StudyVideoViewport,
    scroll: LearningRetainedScroll
) {
    attr {
        // Example: a page width of 1000 gives contentWidth min(952, 640) = 640 and sidePadding
        // (1000 - 640) / 2 = 180; a width of 375 gives 327 and 24.
        val pageViewWidth = this.pager.pageData.pageViewWidth
        val maxWidth = 640f
        // Content column is at most 640 wide and keeps at least 24 on each side; the rest is split as padding.
        val contentWidth = (pageViewWidth - 48f).coerceAtMost(maxWidth)
        val sidePadding = (pageViewWidth - contentWidth) / 2f
        width(pageViewWidth)
        paddingLeft(sidePadding)
        paddingRight(sidePadding)
        paddingTop(24f)
        paddingBottom(24f)
    }
    
    
    Text { attr { text(controller.studyItem.optString("title")); fontSize(22f); fontWeightBold(); color(Design.ink); marginBottom(24f) } }
    
    
    
Text {
    attr {
        fontSize(15f)
        color(Design.soft)
        text("学习讲解 · 方法和例子")
        marginBottom(24f)
    }
    
}

    // The readings list is read once, when the body is built; the vbind blocks below reuse this
    // captured list, so a revision bump redraws the rows but does not fetch the list again. With
    // no readings, neither the toggle row nor the list appears.
    val readings = controller.linkedStudyPassages(controller.studyItem)
    if (readings.isNotEmpty()) {
        View {
            attr {
                flexDirectionRow(); alignItemsCenter(); minHeight(44f); marginBottom(12f); accessibilityRole(AccessibilityRole.BUTTON)
                // The accessibility label repeats the visible text, including the reading count.
                accessibility("打开关联阅读材料 · ${readings.size} 篇")
            }
            symbol(
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEOElEQVR4nO2b8XETeQyFpWsgmw7SwfkqwK4AXwU4FcBVcFwFBxWwqQBTQdYN3Pg6SAfZNID5lHhEsL0WISvvb2C/mTfSTKQ87cMm+cNRGTnKGFDAGFDAGFDAGFDAGFBAZ0CbzeYVZSEiE1Sh57BGLVqjRlU/UZ8MN72kTOXrTRP0HFq0RjU3XVH3UPQNHFFRPqKp5NGid+g9h7XUTrb3vEZvUIWyaETkz917DgV0TZnKabBjLlV1Sd2DWxYi8i+q0ClouGVGdRQ524M+oFPzjsP+ojrcYsG8QafmUlVr2bIbUCMiL9AQ1Bx2SbU7PlAWMgwrVZ3KFkUOh91SKjQU75HxGg1FS0Dn1Ht2A9pQ9mDhm7mnwLe0wCdoKg96gZ7DCjXyoDWntdQfgts2lD34nkq5xxuD+XDhuWAxp9Qicoaewh1acMqS2gvcEj6vNwbz4UIfYHMhIvagv6Pv4X8054wb6RHuCJ/XG4P5cKEvsLoQ3iLoDB3jDk044UZ6hhvC5/XGYD5c6BPs5pSP6Bj2y9uS2jv4h8/rjcF8uNA3WDbS/R/3Sh/9yO0bvDeUPfD05/XGYD5c6Bss34rI3+gQ/6jqW0kC7w1lDzz9eb0xmA8X+gbLqYhco0PMVLWRJPDeUPbA05/XG4P5cKFvsKwot+gQ51i31BTwDp/XG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmLePmpyhTNaoRUv0iVtu8O08lC9diMhLNEcVmqBM7rCtqPfsBtRI98fhsqhFZCGHqaX7a1ms9NHH/nYDWsgwf6tREpfa9bcaBiE1cvpXUSms9NGrxzgUkL3/luhXC2mF5gTUUh1FByGohTy8/yfoDP2M2IfU16gmmFoO0BlQBoReUSZoISKv0FO4QrXwQDxMSz0JigaBsKby8FaOXp32rzwnlEYGYLCAjG1I1+gYMx0oHGPQgAxCqqX77XalqgsZkBICmkr3q2imA756jBICqii36BDnBNRSB2PwgAxC+kzZvWVDOL9RB2X3qEEgoP8of6DHNAQ0ow6KoiLYhjRBxkoLCMdQNHKEMaCAMaCAMaCAMaCAMaCAL4uvg2fLfpjpAAAAAElFTkSuQmCC",
                17f
            )
            Text { attr { text("打开关联阅读材料 · ${readings.size} 篇"); fontSize(16f); color(Design.forest); flex(1f); marginLeft(8f) } }
            // The first lambda reads revision() and the expanded flag, so a change to either
            // rebuilds only this icon, which then matches the current state.
            vbind({
                revision()
                controller.studyReadingsExpanded
            }) {
                symbol(
                    if (controller.studyReadingsExpanded)
                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACK0lEQVR4nO3YwXHUQBCF4X4RYDIgM4YIDBFgMjARzExoRIAzMK9rL0B59q0lzWgP76vq6otXav1HI+wqBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgYVeg19fXB67vnBIXDcA37lPMuGdvoGeuR87f8qgv3MvxnspV4l8/ec9X7k3A2YwH/eZ64PxveSTe8lac9MJbPnJvAs5mPOqF6wPnLcsi8Y5RnPQLwKfYCJzNeNgz1yNnZHok3nAtTvoB4Ck2AmcXHtgi4jNnZFokvrtylRjrAErsAM5uPLTF4kh8Z+UqMdaxM04C5xA8uMWiSHxX5Sox1nFAnATOYXh4i8mR+I7KVWKs46A4CZxD8QNaTIrEZ1euEmMdB8ZJ4ByOH9Li4Eh8ZuUqMdZxcJwEzhT8oBYHReKzKleJsY4JcRI40/DDWuyMxGdUrhJjHZPiJHCm4ge22BiJv61cJcY6JsZJ4EzHD23xzkj8TeUqMdYxOU4CZwl+cIsbI/FvK1eJsY4FcRI4y/DDW4hIcVFirGNRnLQ0ULoh0jUdC+Ok5YHSxkgdi+OkUwKld0bqOCFOOi1QujFSx0lx0qmBkojUcWKcdHqgNIjUcXKcdBeBEiPlv29LXDwzzlPcgbsJdK8cSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYGEP3T7yUmzxGZpAAAAAElFTkSuQmCC"
                    else
                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==",
                    16f
                )
            }
            // Clears the text selection before toggling, so the selection does not outlive the
            // layout change that expanding or collapsing causes.
            event { click { owner.clear(); controller.toggleStudyReadings() } }
        }
        // The list sits in its own vbind, placed after the toggle row, and it depends on the same
        // two values as the icon; when collapsed it builds nothing.
        vbind({
            revision()
            controller.studyReadingsExpanded
        }) {
            if (controller.studyReadingsExpanded) {
                for (reading in readings) {
                    // The identity is taken while the row is built, not when it is clicked, so
                    // openStudyMaterial gets the navigation identity from the time the list was
                    // last rebuilt.
                    val identity = controller.studyNavigationIdentity()
                    View {
                        attr {
                            flexDirectionRow(); alignItemsCenter(); minHeight(44f); marginBottom(8f); accessibilityRole(AccessibilityRole.BUTTON)
                            accessibility(reading.optString("title"))
                        }
                        symbol(
                            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEOElEQVR4nO2b8XETeQyFpWsgmw7SwfkqwK4AXwU4FcBVcFwFBxWwqQBTQdYN3Pg6SAfZNID5lHhEsL0WISvvb2C/mTfSTKQ87cMm+cNRGTnKGFDAGFDAGFDAGFDAGFBAZ0CbzeYVZSEiE1Sh57BGLVqjRlU/UZ8MN72kTOXrTRP0HFq0RjU3XVH3UPQNHFFRPqKp5NGid+g9h7XUTrb3vEZvUIWyaETkz917DgV0TZnKabBjLlV1Sd2DWxYi8i+q0ClouGVGdRQ524M+oFPzjsP+ojrcYsG8QafmUlVr2bIbUCMiL9AQ1Bx2SbU7PlAWMgwrVZ3KFkUOh91SKjQU75HxGg1FS0Dn1Ht2A9pQ9mDhm7mnwLe0wCdoKg96gZ7DCjXyoDWntdQfgts2lD34nkq5xxuD+XDhuWAxp9Qicoaewh1acMqS2gvcEj6vNwbz4UIfYHMhIvagv6Pv4X8054wb6RHuCJ/XG4P5cKEvsLoQ3iLoDB3jDk044UZ6hhvC5/XGYD5c6BPs5pSP6Bj2y9uS2jv4h8/rjcF8uNA3WDbS/R/3Sh/9yO0bvDeUPfD05/XGYD5c6Bss34rI3+gQ/6jqW0kC7w1lDzz9eb0xmA8X+gbLqYhco0PMVLWRJPDeUPbA05/XG4P5cKFvsKwot+gQ51i31BTwDp/XG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmA8XMsC2WF9vDObDhQywLdbXG4P5cCEDbIv19cZgPlzIANtifb0xmLePmpyhTNaoRUv0iVtu8O08lC9diMhLNEcVmqBM7rCtqPfsBtRI98fhsqhFZCGHqaX7a1ms9NHH/nYDWsgwf6tREpfa9bcaBiE1cvpXUSms9NGrxzgUkL3/luhXC2mF5gTUUh1FByGohTy8/yfoDP2M2IfU16gmmFoO0BlQBoReUSZoISKv0FO4QrXwQDxMSz0JigaBsKby8FaOXp32rzwnlEYGYLCAjG1I1+gYMx0oHGPQgAxCqqX77XalqgsZkBICmkr3q2imA756jBICqii36BDnBNRSB2PwgAxC+kzZvWVDOL9RB2X3qEEgoP8of6DHNAQ0ow6KoiLYhjRBxkoLCMdQNHKEMaCAMaCAMaCAMaCAMaCAL4uvg2fLfpjpAAAAAElFTkSuQmCC",
                            17f
                        )
                        Text { attr { text(reading.optString("title")); fontSize(17f); color(Design.forest); flex(1f); marginLeft(8f) } }
                        // As with the toggle, the selection is cleared before the material opens.
                        event { click { owner.clear(); controller.openStudyMaterial(reading, identity) } }
                    }
                }
            }
        }
    }
    // Each video view gets the shared viewport and revision, and it is placed above the section
    // content.
    for (video in controller.studyVideos()) {
        renderStudyVideo(controller, video, viewport, revision)
    }
    // On every frame change of this container, the retained scroll lays itself out first and then
    // the viewport refreshes.
    event { layoutFrameDidChange { scroll.layout(); viewport.refresh() } }
    // Plain section text is drawn as one Text wrapped for selection by the shared owner; otherwise
    // the section's blocks are drawn, and a null section gives an empty block list.
    if (section?.text != null) {
        selectableLearningText(owner) {
            Text { attr { text(section.text); fontSize(20f); lineSpacing(8f); color(Design.ink) } }
        }
    } else {
        renderStudyBlocks(section?.blocks ?: emptyList(), owner = owner)
    }
    // The illustration and the example only follow the last section of the item.
    if (controller.studySectionIndex == controller.studyItemSections().lastIndex) {
        // Rebuilt whenever revision changes, so the illustration follows state the controller
        // changes after the first build.
        vbind(revision) {
            renderStudyIllustration(controller, controller.studyItem)
        }
    }
    // Both conditions must hold. Example: with three sections, lastIndex is 2, so the example
    // shows only at studySectionIndex 2 and only when the "example" field is non-empty.
    if (controller.studySectionIndex == controller.studyItemSections().lastIndex &&
        controller.studyItem.optString("example").isNotEmpty()
    ) {
        Text { attr { text(controller.studyItem.optString("example")); fontSize(20f); lineSpacing(6f); color(Design.ink); marginTop(24f) } }
        // The translation appears only under an example, and is skipped when its field is empty.
        if (controller.studyItem.optString("exampleTranslation").isNotEmpty()) {
            Text { attr { text(controller.studyItem.optString("exampleTranslation")); fontSize(17f); lineSpacing(4f); color(Design.soft); marginTop(8f) } }
        }
    }
}
