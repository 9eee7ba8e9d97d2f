/*
 * Lists the report period presets with their display titles; the last one is a custom choice.
 */
package im.startwork.dengke

enum class PeriodPreset(val title: String) {
    THIS_WEEK("本周"), LAST_WEEK("上周"), THIS_MONTH("本月"), LAST_MONTH("上月"), CUSTOM("自选")
}
