/*
 * Builds one row of the reward editor's connection picker. The row shows a router icon, the name,
 * the online state with its detail, the device count, and a round selection marker. Tapping the
 * row passes its netId to chooseNetController on the rewards object. A separate extension toggles
 * a single device by the "id" field of its JSON.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.View

/**
 * Border colour of the selection marker when the row is not selected.
 */
private val editorLine = Color(4292731116L)

// One selectable router row of the connection editor; a click picks this router as the net controller.
fun DivView.editorConnectionRow(rewards: LearningParentRewards, d: JSONObject, name: String,
    detail: String, count: Int, selected: Boolean, netId: String) {
    attr {
        minHeight(44f)
        flexDirectionRow()
        alignItemsCenter()
        paddingLeft(16f)
        paddingRight(16f)
        paddingTop(12f)
        paddingBottom(12f)
        // The spoken label joins name, detail and count, so name "A", detail "B" and count 3 read
        // as "A，B，3 台设备".
        accessibility(name + "，" + detail + "，" + count + " 台设备")
        // Exposes the selection state through a custom property next to the button role, because
        // the label alone does not say whether the row is chosen.
        setProp("dengkeAccessibilitySelected", selected)
        accessibilityRole(AccessibilityRole.BUTTON)
    }
    deviceGlyph(routerControllerIcon(d), 40f)
    View { attr { flex(1f); marginLeft(12f) }
        systemText(name, 15f, Design.parentInk, true)
        View { attr { flexDirectionRow(); flexWrapWrap(); alignItemsCenter() }
            // The online flag is read with optBoolean, so a missing "online" key shows the row as
            // offline.
            deviceOnline(d.optBoolean("online"), detail)
            systemText("$count 台设备", 12.5f, Design.parentSoft)
                .attr { marginLeft(8f) }
        }
    }
    // A 24×24 box with radius 12 draws a circle; when selected it takes the Design.parent colour
    // for both border and fill.
    View { attr { size(24f, 24f); borderRadius(12f); allCenter()
            border(Border(2f, BorderStyle.SOLID, if (selected) Design.parent else editorLine))
            if (selected) backgroundColor(Design.parent) }
        // The embedded image is drawn in white at 14 only when the row is selected, so it sits on
        // the filled circle.
        if (selected) symbol("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACSUlEQVR4nO3YwXHbMBCF4d0KolQYpAInFdjpQKkAQIW2K5DfG11sj8GFRIAE6P1ndvYiEcR3pIq3mAMZOZCRAxk5kJEDGTmQkQMZOZCRAxk5kJEDGTmQkQMZOZDRtwC6XC4nrEdMkGtJVf9im30XoIgV5GP/gfQHe7HDAxVw2AuAfmIvdmigBRz2CqAT9mKHBTJw2D9VfRKjQwJV4GRVDVLR4YBa4rBDAbXGYYcB6oHDDgHUC4dND9QTh00N1BuHTQu0BQ6bEmgrHDYd0JY4bCqgrXHYNEB74LApgPbCYVVAeEF+FnjEBLlW/UVubTg7YgUpl7UTDqsFOmM9YN5HpN/Y3cK5u+IwxZjhRZ+xTpjPdUPCmbvjMMWY4WVfsH5gvqo5Es4bAocpxgwvfMZ6wJRqhoSzhsFhiqkKL55E5Bem1GoknBGxgpTLuiEOU0x1uECSTkh4dsQKUi7rxjhMMTeFiyRpjIRnRqwg5bLugMMUc3O4UJJGSHhWxApSLutOOEwxd4WLJVmJhGdErCDlsu6IwxRzd7hgkjuR8N+IFaRc1p1xmGJWhYsmuREJ/4lYQcplHQCHKWZ1uHCSSiT8NmIFKZd1EBymmCbh4kkMJLkWpFzWgXBYMyBWgbRU1sFwWFMgdidS1gFxWHMgdiNS1kFxWBcgVomUdWAc1g2IGUhZB8dhXYFYASnrBDisOxADEr8nBbl2Bs6TTNImQDPnQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGb31aBVgVXaP3AAAAAElFTkSuQmCC",
                14f, Color.WHITE)
    }
    event {
        click {
            // The click does not check selected, so tapping an already chosen row calls
            // chooseNetController again with the same id.
            rewards.chooseNetController(netId)
        }
    }
}

/**
 * Only the "id" field of d is read; toggleNetDevice decides whether that device is added or
 * removed.
 */
fun LearningParentRewards.editorConnectionToggle(d: JSONObject, selected: Boolean) {
    toggleNetDevice(d.optString("id"))
}
