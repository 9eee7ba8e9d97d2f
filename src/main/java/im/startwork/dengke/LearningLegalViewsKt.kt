/*
 * Renders a tappable summary row and, while the controller's expanded flag is set, a panel with
 * explanatory copy, the fixed mail template in a tinted box, a copy button and an optional status
 * line. Every branch reads LearningController fields during rendering, and both tap handlers only
 * call controller methods. Any visible change therefore depends on those methods updating
 * deletionMailExpanded or deletionMailNotice and the view rerendering. The template string is
 * built once, and trimIndent strips the common leading indentation of the raw string.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

// Account-deletion mail section: the summary row that expands or collapses,
// the explanatory copy, and the button that copies the mail template.
// LearningController holds the actions; the views only read its fields and call them. The
// template shown is privacyDeletionMailTemplate, the same text the button copies.

/**
 * Extension on any ViewContainer, so it adds its views in place inside whatever parent calls it;
 * it returns nothing and keeps no state of its own.
 */
internal fun ViewContainer<*, *>.renderDeletionMail(m: LearningController) {
    View {
        attr {
            minHeight(44f)
            flexDirectionRow()
            alignItemsCenter()
            // The spoken label appends the current state, so a screen reader announces expanded or
            // collapsed in step with the image chosen below.
            accessibility("申请删除数据或注销账号" + (if (m.deletionMailExpanded) "，已展开" else "，已折叠"))
            accessibilityRole(AccessibilityRole.BUTTON)
        }
        // The whole row, at least 44 high, is the tap target; it calls showDeletionMail and never
        // changes deletionMailExpanded itself.
        event { click { m.showDeletionMail() } }
        Text {
            attr {
                text("申请删除数据或注销账号")
                fontSize(14f)
                color(Design.parent)
                flex(1f)
            }
        }
        // Passes symbol one of two embedded images, chosen by the same flag, together with 14f and
        // Design.parent.
        symbol(
            if (m.deletionMailExpanded) "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACK0lEQVR4nO3YwXHUQBCF4X4RYDIgM4YIDBFgMjARzExoRIAzMK9rL0B59q0lzWgP76vq6otXav1HI+wqBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYGEXYFeX18fuL5zSlw0AN+4TzHjnr2BnrkeOX/Lo75wL8d7KleJf/3kPV+5NwFnMx70m+uB87/lkXjLW3HSC2/5yL0JOJvxqBeuD5y3LIvEO0Zx0i8An2IjcDbjYc9cj5yR6ZF4w7U46QeAp9gInF14YIuIz5yRaZH47spVYqwDKLEDOLvx0BaLI/GdlavEWMfOOAmcQ/DgFosi8V2Vq8RYxwFxEjiH4eEtJkfiOypXibGOg+IkcA7FD2gxKRKfXblKjHUcGCeBczh+SIuDI/GZlavEWMfBcRI4U/CDWhwUic+qXCXGOiaEScBMww9rsTMSn1G5Sox1TIqTwJmKH9hiYyT+tnKVGOuYGCeBMx0/tMU7I/E3lavEWMfkOAmcJfjBLW6MxL+tXCXGOhbESeAsww9vISLFRYmxjkVx0tJA6YZI13QsjJOWB0obI3UsjpNOCZTeGanjhDjptEDpxkgdJ8VJpwZKIlLHiXHS6YHSIFLHyXHSXQRKjJT/vi1x8cw4T3EH7ibQvXIgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYGEP3T7yUmzxGZpAAAAAElFTkSuQmCC" else "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==",
            14f, Design.parent,
        )
    }
    // The panel exists only while the flag is true; when false none of its children are created,
    // including the notice.
    if (m.deletionMailExpanded) {
        View {
            attr { paddingTop(8f) }
            parentCopy(
                "注销家庭账号可在「家长区 › 设置 › 账号管理」办理。若需要删除指定孩子的数据，或无法进入注销入口，请复制模板并补充处理范围，发送至 support@mail.example。" +
                    "收到邮件后由人工核实办理，原则上于 15 个工作日内答复。",
                13f,
            )
            parentCopy("复制不会发送邮件或提交申请。请勿发送验证码、密码、孩子证件或答案。", 13f)
            View {
                attr {
                    padding(12f)
                    backgroundColor(Design.parentPaper)
                    borderRadius(12f)
                    marginTop(12f)
                }
                // Shows the template text verbatim; copying it is left to copyDeletionMail.
                parentCopy(privacyDeletionMailTemplate, 13f)
            }
            View {
                attr {
                    minHeight(44f)
                    alignSelfFlexStart()
                    paddingLeft(12f)
                    paddingRight(12f)
                    borderRadius(8f)
                    backgroundColor(Design.parentMintSoft)
                    justifyContentCenter()
                    marginTop(12f)
                    accessibility("复制邮件模板")
                    accessibilityRole(AccessibilityRole.BUTTON)
                }
                Text {
                    attr {
                        text("复制邮件模板")
                        fontSize(14f)
                        color(Design.parent)
                    }
                }
                event { click { m.copyDeletionMail() } }
            }
            // An empty notice hides the line entirely, so clearing deletionMailNotice removes it.
            if (m.deletionMailNotice.length > 0) {
                parentCopy(m.deletionMailNotice, 13f)
            }
        }
    }
}
