/*
 * Sets a picker list's height from how many options it has.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ListAttr

private fun ListAttr.pickerListHeight(picker: LearningParentRewards.Picker) {
    // Each option adds 50, capped at 65% of page height minus 92, never above 468.
    val content = (picker.options.size * 50f).coerceAtMost((pager.pageData.pageViewHeight * 0.65f - 92f).coerceAtMost(468f))
    height(content)
}
