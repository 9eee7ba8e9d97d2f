/*
 * Builds the parent-side screen for switching the active learner. It shows a spinner while the
 * children load, a list of children when no target child is set, or a password panel for the
 * chosen child with a "reselect" button. All of its state comes from the LearningController and
 * its parent object. Parts that must react to changes sit inside vbind blocks that read the state
 * lambda, so those blocks rebuild whenever the state changes.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.ActivityIndicator
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

// Icon of the "reselect child" button
private const val CHILD_SWITCHER_BACK_ICON = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAB4klEQVR4nO3ZsW0CQRCF4X0d4A6InbkinzvAFdh0ABUYF+PUmQugA2jA+I2IHMCwd3u7O8P80tNEBHwSIHFI0dUCSCmAlAJIKYCUAkgpgJQCSCmAlAJIKYCUAkipC6DT6bTgeeOGdG4H4JW3eb0AffAM6X9bIq14m9Yc6AKOdCDQA2/TmgJdwZH2AJapceCapOBIawDvqXFNgG7A+QQwpA6qDmQJR6oKZA1HqgZkEUeqAmQVR5odyDKONCuQdRxpNiAPONIsQF5wpOJAnnCkokDecKRiQB5xpCJAXnGkyUCecaRJQN5xpNFA94AjZQMRZsHzxT1yVjpwox4EjAH65nniLJb9IGAM0C9P9us6KftBQPYbNQ50JNCC9+ay3yiBLH/E1sh8EJANJBHph8fSl/SR2+TiSKOAJCLtUkrP3KXkV+OF13TgRncPSOAm5R0J3OQ8I4ErklckcMXyiASuaN6QwBXPExK4WfKCBG62PCCBmzXrSOBmzzISuCpZRQJXLYtI4KpmDQlc9SwhgWvSDUhbIq14m9YMSFKQDgR64G1aUyDpCtIewDI1DlzzLiCtMeI/5NJ1ASQRacMzpHObHnCkboB6LYCUAkgpgJQCSCmAlAJIKYCUAkgpgJQCSCmAlP4A/OLySTucbMUAAAAASUVORK5CYII="

/**
 * Renders one padded history entry with a small label, a semibold title, a detail line and an
 * optional note. The whole row is also exposed to accessibility as a single spoken label.
 */
private fun renderFamilyPointHistoryRow(detail: String, note: String, title: String, view: DivView) {
    view.attr {
        paddingLeft(16.0F)
        paddingRight(16.0F)
        paddingTop(12.0F)
        paddingBottom(12.0F)
        // Empty parts are dropped before joining, so the label never has doubled separators. For
        // example, title "A", detail "" and note "B" give "学习资料扫描，A，B".
        val iterable: Iterable<String> = listOf("学习资料扫描", title, detail, note)
        val collection = ArrayList<String>()
        for (element in iterable) {
            if (element.length > 0) {
                collection.add(element)
            }
        }
        accessibility(collection.joinToString("，"))
    }
    view.uiText("学习资料扫描", 12.5F, Design.parentSoft)
    view.Text {
        attr {
            text(title)
            fontSize(14.0F)
            fontWeightSemiBold()
            color(Design.parentInk)
            marginTop(4.0F)
        }
    }
    view.uiText(detail, 12.5F, Design.parentSoft)
    // The note line is added only when the note is non-empty, so a row without one has just three
    // text lines.
    if (note.length > 0) {
        view.uiText(note, 12.0F, Design.parentSoft)
    }
}

/**
 * Draws a one-physical-pixel separator: the height is 1 divided by the screen density, so a
 * density of 3 gives about 0.333. The leading value indents it from the left edge.
 */
private fun ViewContainer<*, *>.pointRowDivider(leading: Float = 16.0F) {
    View {
        attr {
            height(1.0f / pager.pageData.density)
            marginLeft(leading)
            backgroundColor(Design.parentMint)
        }
    }
}

/**
 * Chooses one of three layouts: loading while children are being fetched, the child list when
 * targetChild is empty, and otherwise the password panel for targetChild. The digits and edit
 * lambdas are only passed through to the password options. The state lambda is read by every vbind
 * so that those blocks refresh.
 */
fun ViewContainer<*, *>.renderChildSwitcher(m: LearningController, contentWidth: Float, digits: () -> String, state: () -> Int, edit: (String) -> Unit) {
    val parent = m.parent
    // The 40 taken off here matches the 20 of padding on each side of the password card.
    val innerWidth = contentWidth - 40.0F
    if (parent.childrenLoading) {
        View {
            attr {
                marginTop(24.0F)
                padding(20.0F)
                alignItemsCenter()
            }
            ActivityIndicator {
                attr {
                    isGrayStyle(true)
                }
            }
            systemText("正在读取学员档案…", 15.0F, Design.soft)
        }
    } else if (parent.targetChild.length == 0) {
        View {
            attr {
                marginTop(20.0F)
                marginBottom(12.0F)
            }
            systemText("选择学员", 20.0F, Design.ink, true)
        }
        View {
            attr {
                borderRadius(22.0F)
                backgroundColor(Color.WHITE)
                overflow(true)
            }
            // Each child row is marked as selected when its id equals the controller's current
            // childID. A divider indented by 68 goes before every row except the first.
            objects(m.profile, ("children")).forEachIndexed { index, element ->
                val childID = element.optString("id")
                val name = element.optString("name")
                val selected = childID == m.childID
                if (index > 0) {
                    pointRowDivider(68.0f)
                }
                View { renderChildSwitcherRow(name, selected, parent, childID, this) }
            }
        }
        // In list mode the parent's notice is shown as a hint only while it is non-empty, and it
        // updates as the state changes.
        vbind({ state.invoke() }) {
            if (parent.notice.length > 0) {
                parentHint(parent.notice, true)
            }
        }
    } else {
        // If no child's id matches targetChild, the name falls back to "", and the heading then
        // reads just "切换到".
        val childName = objects(m.profile, "children")
            .firstOrNull { it.optString("id") == parent.targetChild }
            ?.optString("name") ?: ""
        View {
            attr {
                borderRadius(22.0F)
                backgroundColor(Color.WHITE)
                marginTop(20.0F)
                padding(20.0F)
            }
            View {
                attr {
                    flexDirectionRow()
                    alignItemsCenter()
                    marginBottom(18.0F)
                }
                parentChildAvatar(childName, false, 48.0f, false, Design.mintSoft)
                View {
                    attr {
                        marginLeft(12.0F)
                        flex(1.0F)
                    }
                    systemText("切换到" + childName, 20.0F, Design.ink, true)
                    systemText("请家长输入家长密码", 14.0F, Design.soft).attr {
                        marginTop(4.0F)
                    }
                }
            }
            // Reading state makes the binding rebuild whenever it changes
            vbind({ state.invoke().toInt(); parent.length != null && !parent.serverLocked }) {
                renderChildSwitcherOptions(parent, digits, edit, innerWidth, state, m, this)
            }
            vbind({ state.invoke() }) {
                if (parent.notice.length > 0) {
                    systemText(parent.notice, 16.0F, Design.coral).attr {
                        marginTop(18.0F)
                    }
                }
                // This is the reverse of the condition read by the options binding above. When the
                // server lock is on or length is null, this guidance text is shown instead.
                if (parent.serverLocked || parent.length == null) {
                    systemText("请返回家长区解锁或设置家长密码后再试。", 16.0F, Design.soft).attr {
                        marginTop(18.0F)
                    }
                }
            }
        }
        // The button stays visible while either the parent or the controller is busy, but it is
        // dimmed to an opacity of 0.45.
        vbind({ state.invoke().toInt(); parent.busy || m.busy }) {
            val enabled = !parent.busy && !m.busy
            View {
                attr {
                    alignSelfFlexStart()
                    marginTop(16.0F)
                    minHeight(44.0F)
                    paddingLeft(18.0F)
                    paddingRight(18.0F)
                    flexDirectionRow()
                    alignItemsCenter()
                    borderRadius(22.0F)
                    backgroundColor(Design.mintSoft)
                    opacity((if ((enabled)) 1.0 else 0.45).toFloat())
                    accessibility("重新选择学员")
                    accessibilityRole(AccessibilityRole.BUTTON)
                }
                symbol(CHILD_SWITCHER_BACK_ICON, 14.0f, Design.forest)
                systemText("重新选择学员", 15.0F, Design.forest, true).attr {
                    marginLeft(8.0F)
                }
                event {
                    click {
                        // Busy is checked again when the click happens, because it may have
                        // changed after the button was built. A tap during a switch therefore does
                        // nothing.
                        if (!parent.busy && !m.busy) {
                            parent.reselectChild()
                        }
                    }
                }
            }
        }
    }
    // This spinner sits below whichever layout was chosen, and appears only while the parent or
    // the controller is busy.
    vbind({ state.invoke() }) {
        if (parent.busy || m.busy) {
            View {
                attr {
                    marginTop(16.0F)
                    alignItemsCenter()
                }
                ActivityIndicator {
                    attr {
                        isGrayStyle(true)
                    }
                }
                systemText("正在切换…", 13.0F, Design.soft)
            }
        }
    }
}
