/*
 * Renders a full-screen confirmation overlay for deleting a reward: a dimmed backdrop with a panel
 * that is a centered dialog on wide screens and a bottom sheet on narrow ones. Tapping the
 * backdrop or the cancel button goes through the private close helper, which acts only while this
 * request is still the current deletion. The confirm button sits inside vbind, so its readiness is
 * re-read each time the value from version changes. The content lives in a list that starts at the
 * full available height and shrinks to the measured content height once layout reports it.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.BorderRectRadius
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.ListView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * The version lambda is the value vbind observes, and the confirm button is rebuilt whenever it
 * yields a new number.
 */
fun ViewContainer<*, *>.renderRewardDeletionConfirmation(
    m: LearningController,
    request: LearningNotice,
    version: () -> Int
) {
    val rewards = m.parentRewards
    val screen = getPager().pageData
    // Wide screens get a centered dialog, narrow ones a bottom sheet.
    val wide = screen.pageViewWidth >= 768f
    // For example, a 1024-wide screen gives a 420 panel, while a 375-wide phone uses the full 375
    // width.
    val panelWidth = if (wide) 420f.coerceAtMost(screen.pageViewWidth - 48f) else screen.pageViewWidth
    // For example, a height of 800 gives 752; heights of 49 or less clamp to 1, so the list never
    // gets a zero or negative height.
    val maxHeight = (screen.pageViewHeight - 48f).coerceAtLeast(1f)
    // Set inside the List builder so the content's layout callback below can resize the list after
    // measuring.
    var contentRef: ListView<*, *>? = null
    View {
        attr {
            positionAbsolute(); left(0f); right(0f); top(0f); bottom(0f); alignItemsCenter()
            if (wide) justifyContentCenter() else justifyContentFlexEnd()
        }
        View {
            attr { positionAbsolute(); left(0f); right(0f); top(0f); bottom(0f); backgroundColor(Color(0x7A000000)) }
            // Tapping anywhere outside the panel dismisses the request through close.
            event { click { rewards.close(request) } }
        }
        View {
            attr {
                // Two of the corner radii drop to 0 on narrow screens, where the panel is laid out
                // as a bottom sheet.
                width(panelWidth); borderRadius(BorderRectRadius(32f, 32f, if (wide) 32f else 0f, if (wide) 32f else 0f))
                backgroundColor(Design.parentPaper); overflow(true)
            }
            List {
                contentRef = this
                // The list starts at the maximum height until the content's own layout callback
                // shrinks it.
                attr { width(panelWidth); height(maxHeight) }
                View {
                    attr { width(panelWidth); paddingLeft(24f); paddingRight(24f); paddingTop(if (wide) 28f else 12f); paddingBottom(if (wide) 24f else 22f) }
                    if (!wide) {
                        // The small handle bar is drawn only in the bottom-sheet layout.
                        View { attr { size(40f, 6f); borderRadius(3f); alignSelfCenter(); backgroundColor(Color(0x261A1F36)); marginBottom(16f) } }
                    }
                    View {
                        attr { size(48f, 48f); borderRadius(16f); backgroundColor(Design.coralSoft); allCenter(); marginBottom(16f) }
                        symbol("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEpElEQVR4nO2b0XEaWRBF+0VgHIFHGTiD1UZgbQTLRiA7Ag0Z4AgWRbByBCtn4AyMIzCKAJ8uUFWXZgDf5j3JsjhVXa2Pe9/taQYxH1DsxF5OCzrAaUEHeLQFrdfrzsz+pt5uqzONpZl92dZ1KWVpj0ChmsNyrmi91aVnSTN6UwrVDBYzof1HnVsbbs3sLxa1ojeh9YL+p51bW25Z0J/0JhSqCSynN7Mr6jGYlVJ6a0CTBbGczsy+Uo/JWWnwj7vVgnrbffdcU716MZzZGT7bfBKOMSsN7qJCVYeLuaG9ox5yXUqZ2hFw9sLGl/SJsy/oVWm1oK+0zoacFfHOeQhndzb+9l1y9hm9KoWqDhexpg3gAqrkcXzT8yPVD3SYv+kFcHzT8yPVD3SYv+kFcHzT8yM7D2SGCe2KmpqZ//07sqIW7PUDfZR9C5rTLqmXwEeW9J4+YN+CvtMm1EtgxYJe0wfsW9CK9op6CdyxoAl9wL4FzWmX1EtgVnY8he9ckLNd0tR+3zvpjprvWo6zd0FjsLQ1bQAh8lktYcwqc0pih9wqwa1hzCpzSmKH3CrBrWHMKnNKYofcKsGtYcwqc0pih9wqwa1hzCpzSmKH3CrBrWHMKnNKYofcdDDWCe2KmtqGBbYP9FFUfQTvmjYA/8E5I5LYITcdjHVOu6QiH7G+pw9Q9RG86TkjktghNx2M9TttQkVWWF/TB6j6CN70nBFJ7JCbDsYqeZFL+gjWtDciiR1y08FYJS9ySR/BmvZGJLFDbjoYq+RFLukjWNPeiCR2yE0HY5W8yCV9BGvaG5HEDrnpYKySF7mkj2BNeyOS2CE3HYxV8iKX9BGsaW9EEjvkpoOxSl7kkj6CNe2NSGKH3HQwVsmLXNJHsKa9EUnskJsOxip5kUv6CNa0NyKJHXLTwVglL3JJH8Ga9kYksUNuOhir5EUu6SNY096IJHbITQdjlbzIJX0Ea9obkcQOuelgrJIXuaSPYE17I5LYITcdjFXyIpf0Eaxpb0QSO+Smg7FKXuSSPoI17Y1IYofcdDBWyYtc0kewpr0RSeyQmw7GOqddUpFZ2fH9HFUfwZueMyKJHXKPCsbuFz21DXNsve1B1d+D76g575HEDrlVglvDmFXmlMQOuVWCW8OYVeaUxA65VYJbw5hV5pTEDrlVglvDmFXmlMQOuVWCW8OYVeaUxA65VYJbw5hV5pTEDrlLM3tDPeSsHPljuVowY2fjP7r7VkrpTKBQEoTf0N5RD1kQ/g/9yWHGf2lTG/KJGS/oP02hJAjvbfOdnTEWtnnSXdoTwGydbWab2jiz8pMPmvdkFtTZ+O37HDgr4osnL8hhSb1tXqnnxKyId4+TWpDDkm7N7A/qOfC5lHJuCY5Z0IR2Q/3qS/pMXbCgFV2mUEfBonr7dd9us5J4W0WOXpDDkjrbfHK83dYb6in4Rn3Z1oLlLO1ICnViD6cFHeC0oAP8AOJsvmfBxJaTAAAAAElFTkSuQmCC", 22f, Design.coral)
                    }
                    Text { attr { text(request.title); accessibility(request.title); fontSize(22f); fontWeight800(); color(Design.parentInk) } }
                    Text { attr { text(request.message); accessibility(request.message); fontSize(14.5f); lineSpacing(4f); color(Design.parentSoft); marginTop(8f); marginBottom(24f) } }
                    vbind(version) {
                        // Both conditions must hold; otherwise the button is drawn at 45% opacity
                        // and its click handler does nothing.
                        val ready = rewards.currentDeletion(request) && rewards.canManage
                        View {
                            attr { height(54f); paddingLeft(12f); paddingRight(12f); borderRadius(16f); marginBottom(8f); backgroundColor(Color(0xFFC9472C)); allCenter(); opacity(if (ready) 1f else 0.45f); accessibility(request.button); accessibilityRole(AccessibilityRole.BUTTON) }
                            Text { attr { text(request.button); fontSize(16f); fontWeight700(); color(Color.WHITE); textAlignCenter() } }
                            event { click { if (ready) rewards.confirm(request) } }
                        }
                    }
                    View {
                        // Local to this view's build, so accessibility focus is moved here at most
                        // once.
                        var trapped = false
                        attr { minHeight(44f); allCenter(); accessibility("取消"); accessibilityRole(AccessibilityRole.BUTTON) }
                        Text { attr { text("取消"); fontSize(15f); fontWeight600(); color(Design.parentSoft) } }
                        event {
                            // On the first layout while this request is still the current
                            // deletion, screen-reader focus lands on the cancel button; later
                            // frame changes leave focus alone.
                            layoutFrameDidChange { if (!trapped && rewards.currentDeletion(request)) { trapped = true; accessibilityFocus() } }
                            click { rewards.close(request) }
                        }
                    }
                    // Shrink the list to the content height, capped at the available height.
                    event {
                        layoutFrameDidChange {
                            // For example, content measuring 300 against a maximum of 752 sets the
                            // list to 300, while 900 caps it at 752 and the list scrolls.
                            val visibleHeight = it.height.coerceAtMost(maxHeight)
                            if (visibleHeight > 0f) contentRef?.attr { height(visibleHeight) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Cancels only when n is the current deletion, so a late tap from an overlay whose request has
 * already been replaced does nothing.
 */
private fun LearningParentRewards.close(n: LearningNotice) {
    if (currentDeletion(n)) cancelConfirmation(n)
}
