package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlin.math.roundToInt

/**
 * Builds one entry per day from start up to but not including end, capped at 31 entries. Days
 * absent from "days" still appear, with recorded false.
 */
internal fun parentTrendDays(
  statistics: com.tencent.kuikly.core.nvi.serialization.json.JSONObject,
): List<ParentTrendDay> {
  var day = ParentDay.parse(statistics.optString("start")) ?: return emptyList()
  val end = ParentDay.parse(statistics.optString("end")) ?: return emptyList()
  val endText = end.toString()
  // If two day objects share a "day" value, associateBy keeps the last one.
  val entries = statistics.objects("days").associateBy { it.optString("day") }
  val days = mutableListOf<ParentTrendDay>()
  // Days are compared by their text forms, so the loop relies on ParentDay.toString sorting in
  // date order.
  while (day.toString() < endText && days.size < 31) {
    val key = day.toString()
    val entry = entries[key]
    days += ParentTrendDay(
      day = key,
      count = entry?.optInt("answerCount") ?: 0,
      appMilliseconds = entry?.opt("appMilliseconds")?.toString()?.toLongOrNull(),
      recorded = entry != null,
    )
    // If shift returns null, the list ends early with the days built so far.
    day = day.shift(1) ?: break
  }
  return days
}

fun parentTimeSegments(totals: com.tencent.kuikly.core.nvi.serialization.json.JSONObject): List<ParentTimeSegment> {
  val hasUsage = totals.optBoolean("hasUsage")
  val appMilliseconds = totals.opt("appMilliseconds")?.toString()?.toLongOrNull()
  // Other use is app time minus learning time, floored at zero; for example, 600000 app against
  // 900000 learning gives 0, and a missing or non-numeric app time leaves this segment null.
  val caredMilliseconds = if (appMilliseconds == null) null else {
    (appMilliseconds - totals.optLong("learningMilliseconds")).coerceAtLeast(0L)
  }
  return listOf(
    ParentTimeSegment("学一学", if (hasUsage) totals.optLong("studyMilliseconds") else null),
    ParentTimeSegment("练一练", if (hasUsage) totals.optLong("practiceMilliseconds") else null),
    ParentTimeSegment("挑战与补答", if (hasUsage) totals.optLong("challengeMilliseconds") else null),
    ParentTimeSegment("浏览等其他使用", caredMilliseconds),
  )
}

fun parentTimePercent(segment: ParentTimeSegment, segments: List<ParentTimeSegment>): String {
  val milliseconds = segment.milliseconds ?: return ""
  // Segments without a value count as zero in the total.
  val total = segments.fold(0L) { sum, item -> sum + (item.milliseconds ?: 0L) }
  if (milliseconds <= 0L || total <= 0L) return ""
  // For example, 1500 out of 6000 gives 25.0, which is shown as "25%".
  return "${(milliseconds.toDouble() / total * 100).roundToInt()}%"
}
