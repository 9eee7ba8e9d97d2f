/*
 * Builds the guardian consent screen and its action buttons from the profile held by a
 * LearningController. Both renderers read the same "basicAccepted" flag from the profile's "legal"
 * object, so the consent text and the primary button always agree on which step comes next. The
 * primary button first calls requestBasicConsent, and once the flag is true it calls
 * confirmGuardianConsent. The busy and disconnecting flags switch labels and block repeated taps
 * while a request or logout is running.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

fun ViewContainer<*, *>.renderGuardianConsent(m: LearningController) {
    // Header with a title, a subtitle and an inline image.
    verificationHeader(
        "请家长确认",
        "启用孩子的学习服务",
        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGmUlEQVR4nO2b0XXiRhSG763ASgXRvuZltRWsqCBQQaCCJRUEV7BsBZYrMKnAUIG1D3leXIGhAvKNhbWyZqSRBEawx985//l1Tu7cufMbJLA3Ku/U8h6Qh/eAPPQe0G63i0XkM4pFJEKGFC1FZKWqS+mR3gIimAC7QUNUxwJNVHWDn5xeAiKcCLtDoTRjLSIjQkrxk6LopBBOgD2gUNqxFpFPhLTBT4aik0JAd9gQdWFBQCP8ZJw0IMKJReQeHcJAT3jjPnpA+xA+o1jsp9IH9Bcqs0VTZF4hG3qMRWSOrlCZW/QDxWL3X+mRw1N0FDhUgN2gIWrLiIMt8Bz6jSXr1xbTZ6IEjR/MUQLiMBF2h0LpAIdR7BX0DLAn1IW1ZKGn+EFYg7Vlf5AHFEpHOIhiFvTeYV1ZyxGees7B2sAZ7rAh6gyHcM5B70MCMph72gjvjHOwpjB/LIc/ld4yIMNAD7hxOwdrCvPPROQfVGaLpsj8BH1PpS4Bmf5jli1wUzeW6v636AeKpcNTT1FnGGwp2SO9zIiNF3gOtWOpeCpR65yDNTvMRav+HkyfifKDxC2cgzWFoZ6wAL2Czay+1Jo6U29BuVVvYM0Os6Dcqqe0sn8D1pKFnuKvsDZqA0M1PoCB8l7qG7IWx1PPuVFTmMc5EJs4+1LeS30LzD1zhOc4N2oK8zgHYhNnX8p7qW/JQAs3budGTWEe50Bs4OxLeS/1sEVTZF4hvqfqtarOZI9zo6awkXMgNnD2pbyXehixZIHnUDoW91Nvpaqx7HFu1BQ22WEWbODsS/nZ1FMaYE+ozIby3/BnrIVtYJPGAxkov7j6/KIL9PduUITyi6vPL7pAf+8GRSi/uPr8ogv0925QhPKLq88vukB/7wZFKL+4+vyiC/T3blCE8ourzy+6QH/vBkUob1u/wa5QkS3lAW5Bfdv+3vr8ogv0925QhPK29XPsCypyrYVPukWob9vfW59fdIH+3g2KUJ5iH1GRlRY+uZZhzRwbS8ac2plUQG3bebz1+UUX6O/doAjlEbaUn2+bLYopT/GDof8Ge+n9wkFvyfyiC/T3blCGJaH8/CV/QukGPwr0nmNfUJFrrXjVUe+dP7+ogh6fsWivUDKWkv1ed4Es6K9YLzDvHBtLxsFvyfyiDGsD7AYNUSvoX9n3nOCMO8yC8fP584sirDOh3KAAtYb+zr7nBufcYRaMn8+fX7zAmgh7QJ2hv9X3HOGsnQIy4ZiQOkN/q+85wlnbBUT9TNx/CGwF/V/1PVc47w6zYPx8/vzCQH3Vq8d8XpmiBQqFx7PYH/iKJOwxwc8azts6IOcC+MSaFM+hNBH3P4Z6IWHNBD9bOMMOs2BuxZ7JL6iNxf0PEf6lfohbsOY/7A9UxTfWTvGzg9kj7AGV+c7M5r890ySgW1UdSwWsqwtpw9rf8LODuWNxn3elhe+GxYAC7AmV2aAPWvOVgLWJuN9uj6oayhnCzLG0CcjAIhPCFSqTooG2D+laaz7q9wnzzsT9xL7WwszlgBKxD/lCigZaH9IcG0vGnNqZnCnM+oBFqMzfzD3HnykHFGBrcb+KDCkaaE1Il8D+nE/IxSfOl+LPvArIwOIp9hVVkaKBXnBInHEs2XfNMo+qGkoBRRY0SKT6rWZI0UAvNCTOd4/FYvONM03xHGdABpok8guGxLmG2B1yMeI8CzynMiADzRL5xULiTD+wUGy2nCPAX6GoFhom8ouExFmm2FfkYqKqiZTwBmSgcSIXHhJniLAH5OJRVUNxoKgRbJDIhYbE7KFk4QTIxYi5F7hF44AMbJTIhYXEzAF2jyLkYqWFrxZlWgVkYMNE/CGZn8haeoZZQ8meWBFysUUxs6a4k9YBGdg4kfqQNsiEtJSeYMYIu0cBqmKgnhk7BWRggETqQzJMGeAbflKY7Qs2R3VM1PHUKtM5IAODJOIPaS0iM4a5xd8U5hliX1Eo9dxqze+4iig6CIZKxB+SYS3ZT3WlNe/5trB/gP2JxsL9RPzcasNwDAcHZGDIsbi//FWxluzP10vJrg2P6rmxs0+EXSFDLNlffSPUlIk2eFsVOUpAhv3wS/l5gHNii4aEs5SWHC0gAyGFwl8zxP3/kPXFCk0JJ8Vbo+joEFQs3Jil36AekQlmgXdG0ZuxD2qOPqJTYd5OJphEjsCbBvQCQUVYLNwH0Fu8qh7RAi0JxvjRUHRSCCvAYsmePqFkMoQi8juq4zvaIMNSsmsTSoq/CYreqeE9IA/vAXn4H5BVanYAuxj4AAAAAElFTkSuQmCC",
    )
    // White rounded card that holds all the consent paragraphs, the links and the deletion
    // contact.
    View {
        attr {
            marginTop(24f)
            backgroundColor(Color.WHITE)
            borderRadius(24f)
        }
        View {
            attr {
                padding(20f)
            }
            // Ask for the basic agreement first when it has not been accepted yet
            if (m.profile.optJSONObject("legal")?.optBoolean("basicAccepted") != true) {
                guardianCopy("请同时阅读用户协议与隐私政策，确认家长账号的信息处理。", 17f)
            }
            guardianCopy("为提供学习、判分、复习和同步，我们需要保存孩子的昵称、课程、答案、草稿、成绩和用时。学习报告可能使用必要统计与已揭晓的作答记录生成总结。", 17f)
            guardianCopy("这些信息存储在中国大陆服务端及当前设备。可用昵称，无需真实姓名或身份证。拒绝将无法启用对应联网学习；之后可在「关于我们 › 儿童隐私政策」撤回同意，或联系客服申请删除。", 17f)
            // Links to the legal documents go right after the data-handling text and before the
            // guardian declaration.
            renderLegalLinks(m)
            // The tint is passed explicitly only because bold comes after it in the parameter
            // list. It is the same as the default value.
            guardianCopy("点击下方按钮，表示我是这些孩子的父母或其他监护人，已阅读儿童规则，并单独同意上述必要处理。", 16f, Design.parentInk, true)
            renderDeletionMail(m)
        }
    }
}

fun ViewContainer<*, *>.renderGuardianActions(m: LearningController) {
    // This uses the same test as the consent card. An absent object or key counts as not accepted.
    val accepted = m.profile.optJSONObject("legal")?.optBoolean("basicAccepted") == true
    if (accepted) {
        // The third argument is false while busy. The fourth argument is true under the same
        // condition that selects the in-progress label.
        verificationAction(
            if (m.busy && !m.disconnecting) "正在启用…" else "我是监护人，同意并启用",
            "",
            !m.busy,
            m.busy && !m.disconnecting
        ) { m.confirmGuardianConsent() }
    } else {
        // The fourth argument is always false here, so this button never shows the in-progress
        // state.
        verificationAction("先确认用户协议与隐私政策", "", !m.busy, false) { m.requestBasicConsent() }
    }
    View {
        // The text is computed once and used both as the visible copy and as the accessibility
        // label.
        val label = if (m.disconnecting) "正在退出…" else "暂不同意，退出账号"
        attr {
            // A minimum height of 44 gives the text-only link a tappable area.
            minHeight(44f)
            marginTop(16f)
            allCenter()
            accessibility(label)
            accessibilityRole(AccessibilityRole.BUTTON)
        }
        parentCopy(label, 17f)
        event {
            // Taps do nothing while a request or logout is in progress, which prevents a second
            // logout or a logout in the middle of a request.
            click { if (!m.busy && !m.disconnecting) m.logout() }
        }
    }
}

/**
 * Each paragraph uses parentInk and normal weight unless the caller says otherwise.
 */
private fun ViewContainer<*, *>.guardianCopy(value: String, size: Float, tint: Color = Design.parentInk, bold: Boolean = false) {
    Text {
        attr {
            text(value)
            fontSize(size)
            color(tint)
            if (bold) fontWeightBold()
            // The bottom margin on every paragraph is the only spacing between stacked copy
            // blocks.
            marginBottom(16f)
        }
    }
}
