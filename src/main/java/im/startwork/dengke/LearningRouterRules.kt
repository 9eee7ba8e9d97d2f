/*
 * Helpers for the router rule editor that parse and format HH:MM times, validate and sort a day's
 * windows, suggest a new window, list picker options, summarise a schedule and normalise domains.
 * They share the minute form from routerMinutes, where 24:00 is a valid end of day at 1440.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal const val routerDomainProblem = "请输入有效域名，如 example.com。"

internal val routerDayNames = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

internal fun routerMinutes(value: String): Int? {
  // Needs exactly two digits each side; hours 00–23 with minutes 00–59, or 24:00 alone.
  if (!Regex("[0-9]{2}:[0-9]{2}").matches(value)) return null
  val hour = value.substring(0, 2).toInt()
  val minute = value.substring(3).toInt()
  if (!(hour in 0..23 && minute in 0..59) && !(hour == 24 && minute == 0)) return null
  return hour * 60 + minute
}

internal fun routerTime(value: Int): String =
  "${(value / 60).toString().padStart(2, '0')}:${(value % 60).toString().padStart(2, '0')}"

internal fun routerWindowProblem(windows: List<RouterTimeWindow>): String? {
  if (windows.size > 4) return "每天最多设置四段时间。"
  val ranges = windows.map { item ->
    val start = routerMinutes(item.start)
    val end = routerMinutes(item.end)
    // Touching windows such as 09:00–12:00 and 12:00–13:00 still pass the overlap check below.
    if (start == null || end == null || start >= end) return "结束时间要晚于开始时间。"
    start to end
  }.sortedBy { it.first }
  if (ranges.zipWithNext().any { (left, right) -> right.first < left.second }) return "这一天的几段时间不能重叠。"
  return null
}

/**
 * Unparseable starts sort as midnight.
 */
internal fun routerSortedWindows(windows: List<RouterTimeWindow>): List<RouterTimeWindow> =
  windows.sortedBy { routerMinutes(it.start) ?: 0 }

internal fun routerDayText(windows: List<RouterTimeWindow>): String = when {
  windows.isEmpty() -> "不能上网"
  windows == listOf(RouterTimeWindow("00:00", "24:00")) -> "全天"
  else -> windows.joinToString("、") { it.text }
}

internal fun routerNextWindow(windows: List<RouterTimeWindow>): RouterTimeWindow? {
  // Null for a full or invalid day, so the !! parses below cannot fail.
  if (windows.size >= 4 || routerWindowProblem(windows) != null) return null
  if (windows.isEmpty()) return RouterTimeWindow("18:00", "21:00")
  val ranges = routerSortedWindows(windows).map { routerMinutes(it.start)!! to routerMinutes(it.end)!! }
  val lastEnd = ranges.maxOf { it.second }
  // Prefers the hour after the latest end, e.g. 21:00 gives 21:00–22:00.
  if (lastEnd + 60 <= 24 * 60) return RouterTimeWindow(routerTime(lastEnd), routerTime(lastEnd + 60))
  var cursor = 0
  var gap: Pair<Int, Int>? = null
  // Otherwise takes the latest hour-long gap ending at a window start: 08:00–10:00 plus
  // 20:00–24:00 gives 19:00–20:00; null if none fits.
  ranges.forEach { (start, end) ->
    if (start - cursor >= 60) gap = start - 60 to start
    cursor = maxOf(cursor, end)
  }
  return gap?.let { (start, end) -> RouterTimeWindow(routerTime(start), routerTime(end)) }
}

/**
 * Start lists run 00:00–23:30 and end lists 00:30–24:00 in half hours; a valid off-grid current
 * value is added in sorted place.
 */
internal fun routerTimeOptions(current: String, end: Boolean): List<String> =
  ((if (end) 1..48 else 0..47).map { routerTime(it * 30) } + listOfNotNull(current.takeIf { routerMinutes(it) != null }))
    .distinct()
    .sortedBy { routerMinutes(it) }

internal fun routerRulesSummary(source: JSONObject?, openOnly: Boolean = false): String {
  val days = LearningRouterRuleDraft(source ?: obj()).days ?: return "不限时段"
  val groups = mutableListOf<IntRange>()
  // Merges runs of consecutive days with equal windows, e.g. identical weekdays and weekends give
  // 0..4 and 5..6.
  for (index in days.indices) {
    val last = groups.lastOrNull()
    if (last != null && days[last.first] == days[index]) {
      groups[groups.lastIndex] = last.first..index
    } else {
      groups += index..index
    }
  }
  return groups
    .filter { !openOnly || days[it.first].isNotEmpty() }
    .joinToString(separator = "；") { range ->
      val label = when {
        range == 0..6 -> "每天"
        range == 5..6 -> "周末"
        range == 0..4 -> "周一至周五"
        range.first == range.last -> routerDayNames[range.first]
        else -> routerDayNames[range.first] + "至" + routerDayNames[range.last]
      }
      label + " " + routerDayText(days[range.first])
    }
}

internal fun routerDomainName(input: String): String? {
  val value = input.trim()
    .lowercase()
    .removePrefix("https://")
    .removePrefix("http://")
    .substringBefore('/')
  // Needs at least one dot and an alphabetic top level of two or more letters, so a port fails the
  // pattern.
  if (value.isEmpty() || value.length > 253 || !Regex("([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,}").matches(value)) return null
  return value
}
