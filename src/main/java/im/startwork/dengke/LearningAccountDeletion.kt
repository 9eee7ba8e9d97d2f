/*
 * Renders the pending account deletion screen and converts ISO-8601 timestamp text into epoch
 * milliseconds. instantMilliseconds validates the text, counts days from the civil date, then
 * shifts by the offset to get UTC. renderAccountDeletionPending draws static content from a
 * PendingAccountDeletion and wraps only the action buttons in vbind. Those buttons read
 * LearningController.busy and call its cancel or leave method, so the caller must change the value
 * returned by state whenever busy changes.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

private const val DAY_MILLISECONDS = 24L * 60L * 60L * 1_000L

const val ACCOUNT_DELETION_DAYS = 7

/**
 * Formats as month, the 月 character, date, then 日, with no zero padding. For example, March 5
 * becomes "3月5日".
 */
fun accountDeletionDayLabel(day: ParentDay): String = "${day.month}月${day.date}日"

/**
 * Returns null when the text does not match the pattern, when ParentDay.parse rejects the date, or
 * when a time field is out of range. Otherwise it returns milliseconds since 1970-01-01T00:00:00Z.
 */
fun instantMilliseconds(value: String): Long? {
    val match = Regex("^(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d+))?(Z|[+-]\\d{2}:\\d{2})$")
        .matchEntire(value)
        ?: return null
    val day = ParentDay.parse("${match.groupValues[1]}-${match.groupValues[2]}-${match.groupValues[3]}") ?: return null
    val hour = match.groupValues[4].toInt()
    val minute = match.groupValues[5].toInt()
    val second = match.groupValues[6].toInt()
    // Leap seconds (second 60) are rejected here.
    if (hour !in 0..23 || minute !in 0..59 || second !in 0..59) return null
    val offset = match.groupValues[8]
    // Offset from UTC in minutes ("Z" means UTC).
    val offsetMinutes = if (offset == "Z") {
        0
    } else {
        val sign = if (offset[0] == '-') -1 else 1
        val hours = offset.substring(1, 3).toInt()
        // The minutes start at index 4, after the colon. For example, "+08:00" gives 8*60+0 = 480
        // and "-05:30" gives -330.
        val minutes = offset.substring(4).toInt()
        sign * (hours * 60 + minutes)
    }
    // Days since 1970-01-01 from the civil date, counting years from March in 400-year eras.
    val year = day.year - if (day.month <= 2) 1 else 0
    val era = year / 400
    val yearOfEra = year - era * 400
    val dayOfYear = (153 * ((day.month + 9) % 12) + 2) / 5 + day.date - 1
    val dayOfEra = yearOfEra * 365 + yearOfEra / 4 - yearOfEra / 100 + dayOfYear
    val daysSinceEpoch = era * 146_097L + dayOfEra - 719_468L
    // Only the first three fraction digits count, right-padded: ".5" adds 500 ms and ".123456"
    // adds 123 ms.
    val local = ((daysSinceEpoch * 24 + hour) * 60 + minute) * 60_000 + second * 1_000L +
        match.groupValues[7].take(3).padEnd(3, '0').toLong()
    // Subtracting the offset turns local wall time into UTC. For example, 08:00 at "+08:00" gives
    // midnight UTC of the same day.
    return local - offsetMinutes * 60_000L
}

/**
 * Everything outside the vbind block is built once from pending. Later changes to pending are not
 * reflected unless the caller re-renders.
 */
internal fun ViewContainer<*, *>.renderAccountDeletionPending(
    m: LearningController,
    pending: PendingAccountDeletion,
    state: () -> Int,
) {
    systemText("注销账号", 17f, Design.parentDeep, true).attr {
        minHeight(44f)
        alignSelfStretch()
        textAlignCenter()
        accessibility("注销账号")
        setProp("dengkeAccessibilityHeading", true)
    }
    View {
        attr {
            alignItemsCenter()
            paddingTop(24f)
            paddingLeft(4f)
            paddingRight(4f)
        }
        View {
            attr {
                size(64f, 64f)
                borderRadius(32f)
                backgroundColor(Design.coralSoft)
                allCenter()
                // The 64-point circle is marked with dengkeAccessibilityHidden, and its symbol has
                // no accessibility label.
                setProp("dengkeAccessibilityHidden", true)
            }
            symbol(
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGK0lEQVR4nO2Zi03bbBiFzzsB7gQ1E2AmqDNBwwR1JiCZoHQCwgQkEzSdoGYCzASECXAm4H8+uUj9Hcd3O1TKIx2dSMTfe3wS34LpRCmngio4FVTBqAW9vb152HcUSXKvm5CilZkt8NEYu6Aldo26cEdJc3wUxi7oFfNQF1IK+oSPwtgFpdgZ6sKOgjx8FMYuaIldoy78MLMbjcSoBTn+lBSp+Tdph5ZjluMYvaB/jVNBFZwKquBUUAWngio4FVTBUQriUh9gX5CHQmW41wFyJChFjljZ6wczS/BRGa0gSvmKhZKmyFc7tpI2KKasX/jgGBoUivmGLZGH+iRFc4pa44NhaBD+FHMjydewbCUtKGqD946hXqGYALtFocYlVlZUgvdGrwVRTijpJ/LQMUjRFSXF6oneCqKcSNI9qssT2qBYGSk7luBurQDzkCNUdmK/QHWZmdlKPdBLQeyQKyZSNQ9oJYphB1K8NszwsCmKlN0iVLFixgzvhKFOEPwei1TOC5oTeIN3hplTbIk+ozI6l2SoNQSNVH1YLQjpdqZ3mD/HblEZM+twuLUuiHChpN/oEDsUEi7BB4McARar/Ae4ibU8cbcq6E8oV46HinhCU0JtNQLk8cV5DV2gIlI0sRYfVtuCXDmhinHluG9Oio8GmTws1uGSYjJN8EYYagRBIh0+7+yQT5AUHx2y+coedM9QEVdk2+C1aVPQM+armEsCJPjRIF+APaIituQ7x2tjqDYMj3T427Ng+BIfBGZ72HcUKWPFvAW+B++dY7eoiJk1uKo1LegV81CeFzPzNSDMvsci/Z875s7xPXj/VsX3SSnbfMJrYagWDJxiP1ERVwzd4IPA7Hss0j4Hd5ZtpljnvE0KWmLXKM+DmYUaCOYeKsfxYma+DsC2sYofS+7Ybo5XYqgWDHvGfO0zswbHdBOYeY9FOswPK/lPK9tHKj5nbtnuHK/EUCUMCrBHVMQnhqV4rzDT7Vikw6zNLFIJrOFhr6iIS7ZP8FLqFjTHblGeJ4YEeK8wr3M577BWgl2gPAvWWOKl1C3ILXSN8tQa0gRm9VaOg/VulN0e5PlhJYfnO3ULilV8sptYy4fAIphzj0U6zNoalONgzVDZc2OeB6txcfkwBTHjHot0mLU1LMfBuqFGKOgZ87XPufXwxM767jAtOoTfWVuLchysHWCPKE/Cmpd4KYYqYcgbtgcDam1fBcu/Yh4qYm0ty3mH9Vvnr3yDg/VbD6gDy6fYGcqzto7lOFi/df7KNzhYf6vi55pzG+4QW1s/5QTYI8rzxPrub6XULSjW8CfpJRYpY8m6N+oB1g01wkk61sAFDQXZQ41QkPt0r1GeBUPc3z4sZL/RCDeKc+wW5UkYUnmpPCZkf8QClKfWh1u3oABzg4r4xKAU/3CQ28NeURGX5E7wUmoV5GDYVsVXspkN9HNHV8gcqfjnjhcz81UDQ7Vg2BK7Rnlihk3wDweZf2Oh9rkj8xyvxFAtGDbFfqIirhi4wT8MfeWtXZCDoSl2hvJsGXiOfxjI+oz52mdHVg+vhaHaMDRS8THtWDB4iR8dcs6xW1TEzBqcMxsV5GD4VsUna8clwxP8aJAvwB5RES9m5qsBhhpBgEiHv0UpciVtdQTI5isrx0NFXJFtg9emcUEOgsQqfvRwJGhiI98bkcnDfqMAFfFgNR4t8rQtyIWIVXzCdiTIfVpbjQB5fGVXrAAVsUMheRK8Ea0KchAqVPaJHSJFE2sRqgnkCDCXw0OHmFjLh+rWBTkIF+nw+eidOeHu8N5h/jW2RGXMrMFVK0+nghyEXEn6hsrYKrsN2OCdYeYUu0W+yllbxx/dDHWGwCtVl+SIJa0k/SJ4iteGGR72FUXifKJq1taxHEcvBTnYgUjVh9vfJGiDYmXs2KEEd2sF2BlyhJKmKEB1mVmHw+pveivIwY6Fynb6fefGZoemlBOrJ3otyEFJAbZEX9CYPKA55SR4bxgaBIqaYkv0GQ3JC3LFbPDeMTQoFBUpK6rvw84dTq6YlQZk8ILeoagpFopzBGr7rXpBGxRTjPPBMTQ6lBVgobK731AZ7vUFcjyhFDliZa9dKQk+Kkcp6F/iVFAFp4Iq+A9b0XFnuH/s7gAAAABJRU5ErkJggg==",
                30f,
                Design.coral,
            )
        }
        systemText("账号正在注销", 22f, Design.parentInk, true).attr {
            marginTop(18f)
            textAlignCenter()
        }
        val daysLeft = pending.daysLeft
        // The countdown row is omitted entirely when daysLeft is null.
        if (daysLeft != null) {
            View {
                attr {
                    marginTop(8f)
                    flexDirectionRow()
                    alignItemsFlexEnd()
                    // One accessibility string on the row stands in for its three separate texts.
                    // FlexEnd alignment plus the 10-point bottom margins keep the small texts low
                    // beside the 56-point number.
                    accessibility("还有 $daysLeft 天")
                }
                systemText("还有", 17f, Design.parentInk, weight = 600).attr {
                    marginBottom(10f)
                }
                systemText("$daysLeft", 56f, Design.parentInk, true).attr {
                    marginLeft(4f)
                    marginRight(4f)
                }
                systemText("天", 17f, Design.parentInk, weight = 600).attr {
                    marginBottom(10f)
                }
            }
        }
        // An empty dueDay suppresses the due-date line.
        if (pending.dueDay.isNotEmpty()) {
            systemText("${pending.dueDay}注销", 15f, Design.parentSoft).attr {
                textAlignCenter()
            }
        }
        systemText("注销前账号暂停使用。撤销后，学习记录、积分和课程都和原来一样。", 14f, Design.parentSoft).attr {
            textAlignCenter()
            lineSpacing(3f)
            marginTop(18f)
            marginLeft(8f)
            marginRight(8f)
            alignSelfStretch()
        }
        View {
            attr {
                marginTop(32f)
                alignSelfStretch()
            }
            // Only this container's children are rebuilt when the state value changes, so the
            // labels, flags and opacity below re-read m.busy then.
            vbind(state) {
                renderAccountDeletionPendingActions(m)
            }
        }
    }
}

private fun ViewContainer<*, *>.renderAccountDeletionPendingActions(m: LearningController) {
    // The label switches to the in-progress text while m.busy, and both flags passed are derived
    // from m.busy.
    verificationAction(
        if (m.busy) "正在撤销…" else "撤销注销",
        "",
        !m.busy,
        m.busy,
        54f,
    ) {
        m.cancelAccountDeletion()
    }
    View {
        attr {
            marginTop(6f)
            minHeight(48f)
            allCenter()
            accessibility("退出")
            accessibilityRole(AccessibilityRole.BUTTON)
            // The disabled prop and 0.45 opacity only describe the busy state. The view stays
            // clickable, so the click handler checks m.busy itself.
            setProp("dengkeAccessibilityDisabled", m.busy)
            opacity(if (m.busy) 0.45f else 1f)
        }
        Text {
            attr {
                text("退出")
                fontSize(15f)
                color(Design.parentSoft)
                fontWeightSemiBold()
            }
        }
        // Taps while m.busy are ignored, so leaveAccountDeletion is never called during a pending
        // cancellation.
        event { click { if (!m.busy) m.leaveAccountDeletion() } }
    }
}
