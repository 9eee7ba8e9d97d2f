/*
 * Builds the parent reward editor's configuration section, choosing which blocks to show from the
 * kind of m.parentRewards. Most kinds get a card that sets points against minutes per portion. The
 * tv and netTime kinds also get a daily time cap. Every kind ends with the shared configuration
 * rows and a kind-specific note.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

private val editorGold = Color(0xFF8A5A00)

/**
 * inputVersion is passed unchanged to each editorAmount field, both cost and typed minutes.
 */
private fun ViewContainer<*, *>.editorConfiguration(m: LearningController, inputVersion: () -> Int) {
    val r = m.parentRewards
    // Exchange rate: points per portion against minutes per portion
    if (r.kind !in listOf("offline", "hook")) {
        View {
            attr {
                padding(20f)
                borderRadius(22f)
                backgroundColor(Design.sunSoft)
            }
            systemText("每份奖励", 12f, editorGold, true)
            View {
                attr {
                    flexDirectionRow()
                    alignItemsCenter()
                    marginTop(12f)
                }
                editorAmount(m, "cost", "积分", inputVersion)
                View {
                    attr {
                        marginLeft(8f)
                        marginRight(8f)
                    }
                    systemText("=", 28f, Color(0x998A5A00), weight = 800)
                }
                // The switch and app kinds choose minutes from a picker opened through
                // r.showPicker with the "minutes" key. Every other kind types minutes into an
                // amount field.
                if (r.kind in listOf("switch", "app")) {
                    View {
                        attr {
                            flex(1f)
                            alignItemsCenter()
                        }
                        editorPickerValue("${r.minutes} 分钟", r.canManage, "分钟") { frame ->
                            r.showPicker("minutes", frame)
                        }
                    }
                } else {
                    editorAmount(m, "minutes", "分钟", inputVersion)
                }
            }
            View {
                attr { marginTop(12f) }
                Text {
                    attr {
                        text("学员可一次兑换多份，积分和时长按份数累加。")
                        fontSize(13f)
                        textAlignCenter()
                        color(editorGold)
                    }
                }
            }
        }
    }
    // The tv and netTime kinds share one daily cap row, opened with the "daily" key. Only the
    // explanatory text differs between them.
    if (r.kind in listOf("tv", "netTime")) View {
        attr { marginTop(12f) }
        editorGroup {
            editorFieldRow("每日时长上限", true) {
                editorPickerValue("${r.daily} 分钟", r.canManage, "每日时长上限", bold = true) { frame ->
                    r.showPicker("daily", frame)
                }
            }
            View {
                attr {
                    paddingLeft(16f)
                    paddingRight(16f)
                    paddingBottom(16f)
                }
                systemText(
                    if (r.kind == "netTime") "电视和上网时间奖励共用，每天重新计算。设为 0 暂停兑换，已兑时间不变。" else "所有电视奖励共用，每天重新计算。设为 0 暂停兑换，已兑时间不变。",
                    12f,
                    Design.parentSoft
                )
            }
        }
        // Uses != true, so a null state or a missing flag also counts as unsupported and shows the
        // update note.
        if (r.kind == "tv" && r.state?.optBoolean("supportsTVOfferDailySettings") != true) editorNote("请先更新学习服务，再保存电视时长和兑换比例。")
    }
    View {
        attr { marginTop(12f) }
        editorGroup { editorConfigurationRows(r, m, this) }
    }
    // For hook, a non-null hookItem's rule text gets a full stop and leads the note; a null one
    // leaves no prefix. Offline and any unlisted kind fall to the last text.
    editorNote(if (r.kind == "app") "保存后锁定，兑换后解锁，到时自动锁定。锁屏、切换 App 或离开兑兑题仍会计时。暂停兑换不会解除锁定。" else if (r.kind == "netTime") "只放行设为「积分可兑换」的设备；设备本来就能上网时不能兑换。每份 1～600 分钟，一次最多 600 分钟。" else if (r.kind == "hook") "${r.hookItem?.let(::hookItemRule)?.plus("。") ?: ""}兑换后，由已接入的接口兑现并计时。接口拒绝或一分钟内没有回应，积分自动退回。每天能兑多少由接口决定。" else if (r.kind == "tv") "家长开关及允许观看时段优先。" else "每份扣除所设积分，可一次兑换多份，由家长兑现。请在名称写清奖励内容，如“户外玩耍 30 分钟”或“一本书”。改价或暂停不影响已有兑换。")
}
