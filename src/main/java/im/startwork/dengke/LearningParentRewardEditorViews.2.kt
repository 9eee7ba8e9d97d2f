/*
 * Builds one row of the reward kind list. editorTypeRow assembles an icon, a text column and a
 * trailing arrow, all from the same ParentRewardKindChoice. A null reason marks the kind as
 * available: the row is drawn at full opacity, gets the button role, shows the arrow and calls
 * controller.parentRewards.chooseKind(kind) on tap. A non-null reason dims the icon, name and
 * description, prints the reason under them and leaves the row without a click handler.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.views.View

// Rows of the reward kind editor: each row's layout, icon, labels and
// the tap handler that chooses a reward kind.
internal fun ViewContainer<*, *>.typeRowIcon(kind: String, choice: ParentRewardKindChoice) {
    View {
        attr {
            // Unavailable kinds drop to half opacity; the name and description repeat the same
            // reason test, so these checks must stay in step.
            opacity(if (choice.reason == null) 1f else 0.5f)
        }
        rewardKindIcon(kind)
    }
}

internal fun ViewContainer<*, *>.typeRowText(choice: ParentRewardKindChoice, kind: String) {
    View {
        attr {
            // flex(1f) lets the text column fill the width left between the icon and the arrow.
            flex(1f)
            marginLeft(14f)
            marginRight(14f)
        }
        typeRowName(choice, kind)
        typeRowDescription(choice, kind)
        choice.reason?.let { reason -> typeRowReason(choice, reason) }
    }
}

internal fun ViewContainer<*, *>.typeRowName(choice: ParentRewardKindChoice, kind: String) {
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            opacity(if (choice.reason == null) 1f else 0.5f)
        }
        systemText(rewardTypeName(kind), 15f, Design.parentInk, true)
        View {
            attr { marginLeft(8f) }
            editorMode(kind)
        }
    }
}

internal fun ViewContainer<*, *>.typeRowDescription(choice: ParentRewardKindChoice, kind: String) {
    View {
        attr {
            marginTop(4f)
            // The description dims to 0.55, a little lighter than the 0.5 used for the icon and
            // name.
            opacity(if (choice.reason == null) 1f else 0.55f)
        }
        systemText(rewardTypeDescription(kind), 12f, Design.parentSoft)
    }
}

internal fun ViewContainer<*, *>.typeRowReason(choice: ParentRewardKindChoice, reason: String) {
    View {
        attr { marginTop(6f) }
        // The reason text uses Design.parent when the choice has a destination and
        // Design.parentFaint otherwise.
        systemText(reason, 12f, if (choice.destination != null) Design.parent else Design.parentFaint, true)
    }
}

internal fun ViewContainer<*, *>.typeRowArrow(choice: ParentRewardKindChoice) {
    // The arrow appears only for available kinds, the same rows that get a click handler.
    if (choice.reason == null) {
        symbol(
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==",
            14f,
            Design.parentFaint
        )
    }
}

internal fun ViewContainer<*, *>.editorTypeRow(controller: LearningController, choice: ParentRewardKindChoice, kind: String) {
    val available = choice.reason == null
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            paddingLeft(16f)
            paddingRight(16f)
            paddingTop(14f)
            paddingBottom(14f)
            // The spoken label is the kind name alone, or the name followed by a full-width comma
            // and the reason, so a disabled row still says why it cannot be chosen.
            accessibility("${rewardTypeName(kind)}${choice.reason?.let { "，$it" } ?: ""}")
            if (available) {
                accessibilityRole(AccessibilityRole.BUTTON)
            }
        }
        typeRowIcon(kind, choice)
        typeRowText(choice, kind)
        typeRowArrow(choice)
        // Only available rows register the click, so tapping a dimmed row does nothing.
        if (available) {
            event {
                click { controller.parentRewards.chooseKind(kind) }
            }
        }
    }
}
