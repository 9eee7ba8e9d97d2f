/*
 * Builds the shared rows of the parent-side reward editor: an app-count summary, tappable picker
 * values and text inputs. Picker rows look up their own frame through the page and pass it to the
 * caller's action when tapped. Input rows send every edit to `controller.parentRewards.input`,
 * keyed by the field name. Numeric inputs then strip the text down to digits.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.layout.Frame
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.View

/**
 * Shows the title followed by the count. The "查看" button appears only when the count is positive,
 * so a zero count shows just the label. Tapping the button calls `rewards.showApps()`.
 */
private fun appConnectionSummary(container: ViewContainer<*, *>, count: Int, rewards: LearningParentRewards, title: String) {
    container.View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            marginTop(4f)
        }
        systemText("$title $count 个 App", 14f, Design.parentInk, true)
        if (count > 0) {
            View {
                attr {
                    // The 44-point minimum height gives the small text button a tap target taller
                    // than its text.
                    minHeight(44f)
                    marginLeft(12f)
                    justifyContentCenter()
                    accessibility("查看所选 App")
                    accessibilityRole(AccessibilityRole.BUTTON)
                }
                systemText("查看", 14f, Design.parent, true)
                event { click { rewards.showApps() } }
            }
        }
    }
}

/**
 * Draws a value row with an optional leading icon and a fixed trailing symbol. The capsule flag
 * adds padding, rounded corners and a mint background.
 */
private fun ViewContainer<*, *>.editorPickerValue(
    value: String,
    enabled: Boolean,
    label: String,
    icon: String? = null,
    capsule: Boolean = false,
    action: (Frame) -> Unit,
) {
    View {
        // The row is kept in `view` because inside the nested builders `this` is the child. The
        // frame lookup and the attributes must target the row itself.
        val view = this
        view.attr {
            minHeight(44f)
            flexDirectionRow()
            alignItemsCenter()
            // A disabled row stays visible at 45% opacity, and the click handler below ignores its
            // taps.
            opacity(if (enabled) 1f else .45f)
            accessibility("$label，$value")
            accessibilityRole(AccessibilityRole.BUTTON)
            if (capsule) {
                paddingLeft(14f)
                paddingRight(14f)
                borderRadius(22f)
                backgroundColor(Design.parentMintSoft)
            }
        }
        if (icon != null) {
            symbol(view, icon, 19f, Design.parent)
            view.View {
                attr { width(6f) }
            }
        }
        view.systemText(value, 15f, Design.parent, capsule)
        view.View {
            attr { marginLeft(6f) }
            symbol(
                this,
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADDElEQVR4nO3Y3U0jMRSG4fNVQKhwTQVABUAHoQLbFRIqYF8rOxKEOE4y/olWfqSjc0PG4/eOkU0nzUAFM1DBDFQwAxXMQAUzUMEMVDADFdxEoK+vrw3rhXG2FyQ9s4e7lUCe5eynFOmBPZSYoTJxFsMjiRmmEGcxNJKYIc6MsxgWSUx3F8ZZDIkkpqsr4yy6RxLTzRlxIpP8YXK6RhLTxTlxJDkDfxvsRiKJaY4Le5azvKh/cRb8JtgNRBLTFBf1LGd5UQdxFvw22OBIYprhgp7lLC8qE2fBM4INjCSmCS7mWc7yogpxFjwr2KBIYqrjQp7lLC/qzDgLnhlsQCQxVXERz3KWF3VhnAXPDtY5kphquIBnOcuLujLOgjOCdYwkpgpefMt6ZHKiVsZZcFaw05HeOeuJvVrNQB+sDXNMVKU4C84Llo+047x79mo1A+1Yd8yhqMpxFpwZ7HikT87csFerGWjLemS+i2oUZ8G5wX5HepP0ahVUC5TwsimSs71trZcsaXlu1UD/oxmoYAYqmIEKZqCCGahgBiqYgQpmoIIZqGAGKpiBCqoF4h/GDeuFcbaXvuw9s5tqfW7NQFvW4eeO9LIP7GY417Oc/fTOuU/s1cRUwYt+sDbMoWaROPNYnGTHmffs1cRUwcvuWHfMMdUjcV4uTvLJeRv2amKq4IW3rEcmp1okzjoVJ3lTpY9mYqrhxYP9/vz53epInOFZzvKiKn7mFVMVFwjWKBLP9ixneVEV4yRiquMiwSpH4pme5SwvqnKcREwTXChYpUg8y7Oc5UU1iJOIaYaLBVsZiWd4lrO8qEZxEjFNccFgV0bit57lLC+qYZxETHNcNNiFkfiNZznLi2ocJxHTBRcOdmYk/taznOVFdYiTiOmGiwcrRLI9Z3lRneIkXQMlZ0Q6JapjnKR7oOTKSFGd4yRDAiUXRooaECcZFig5M1LUoDjJ0EBJIVLUwDjJ8EBJJlLU4DjJTQRKiJS+Jznb2xLn1W7AzQS6VTNQwQxUMAMVzEAFM1DBDFQwAxXMQAV/AXITVlj8xoSgAAAAAElFTkSuQmCC",
                14f,
                Design.parent,
            )
        }
        event {
            click {
                if (enabled) {
                    // This cast requires the pager to be a `LearningPage`. The action receives the
                    // row's frame from `parentFieldFrame`.
                    val pageInstance = pager as LearningPage
                    action(pageInstance.parentFieldFrame(view))
                }
            }
        }
    }
}

private fun ViewContainer<*, *>.editorField(controller: LearningController, field: String, value: String, placeholder: String, numeric: Boolean = false) {
    Input {
        val input = this
        attr {
            alignSelfStretch()
            height(24f)
            text(value)
            placeholder(placeholder)
            textAlignRight()
            fontSize(15f)
            color(Design.parent)
            // Whether the field can be edited follows `canManage` on the rewards state.
            editable(controller.parentRewards.canManage)
            // 数字键盘只约束输入法，混合粘贴文本仍由下面的数字清洗统一收口。
            if (numeric) keyboardTypeNumber()
            returnKeyTypeDone()
            // The accessibility label is chosen by field key: "title" and "daily" get their own
            // labels, and any other key gets the per-redemption points label.
            accessibility(if (field == "title") "名称" else if (field == "daily") "每日电视兑换上限分钟数" else "每次所需积分")
        }
        event {
            // The controller receives the raw text first, before any cleaning, so on this pass it
            // can still see non-digit characters.
            textDidChange { view ->
                controller.parentRewards.input(field, view.text)
                // 仅数字字段收口，避免标题等文本自由输入遭到误清洗。
                if (numeric) {
                    // Keeps only ASCII digits and at most 16 of them, so "12a3" becomes "123". The
                    // text is rewritten only when it differs, so already-clean text is never set
                    // again.
                    val digits = view.text.filter { it in '0'..'9' }.take(16)
                    if (digits != view.text) input.attr { text(digits) }
                }
            }
        }
    }
}
