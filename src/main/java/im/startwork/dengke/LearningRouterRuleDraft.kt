/*
 * Holds an editable copy of one rule object: the schedule becomes seven day lists, or null when no
 * schedule object exists, beside mutable blocked-app and domain lists. json() writes these back
 * over a copy of the source, and applyingTo() merges this draft's edits into a newer version of
 * the rule.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class LearningRouterRuleDraft(source: JSONObject) {
  /**
   * Kept so json() re-emits every field this class does not edit.
   */
  private val original = source.copyJSON()
  var days: List<List<RouterTimeWindow>>? = source.scheduleDays()
    private set
  val blockedApps = source.strings("blockedApps").toMutableList()
  val domains = source.strings("domains").toMutableList()
  /**
   * Saved when leaving the windows choice, so switching away and back restores them instead of the
   * defaults.
   */
  private var lastWindows: List<List<RouterTimeWindow>>? = null

  val timeChoice: String
    get() = days?.let { week ->
      if (week.any { it.isNotEmpty() }) "windows" else "never"
    } ?: "always"

  /**
   * Returns false and changes nothing in the always mode, for invalid windows, or for an empty or
   * out-of-range day set; otherwise each selected day gets a sorted copy.
   */
  fun applyDay(windows: List<RouterTimeWindow>, selected: Set<Int>): Boolean {
    val weekly = days ?: return false
    if (routerWindowProblem(windows) != null || selected.isEmpty() || selected.any { it !in 0..6 }) return false
    days = weekly.mapIndexed { index, current ->
      if (index in selected) routerSortedWindows(windows).toList() else current
    }
    return true
  }

  fun pickTime(choice: String) {
    // Re-picking the current choice is a no-op, so lastWindows is not overwritten by a repeat.
    if (choice !in listOf("always", "windows", "never") || choice == timeChoice) return
    if (timeChoice == "windows") lastWindows = days
    days = when (choice) {
      "always" -> null
      "never" -> MutableList<MutableList<RouterTimeWindow>>(7) { mutableListOf() }
      else -> lastWindows ?: MutableList<MutableList<RouterTimeWindow>>(7) { index ->
        mutableListOf(
          when (index) {
            // In routerDayNames order, index 5 and 6 are the weekend days and index 4 is Friday.
            5 -> RouterTimeWindow("09:00", "21:30")
            6 -> RouterTimeWindow("09:00", "21:00")
            4 -> RouterTimeWindow("18:00", "21:30")
            else -> RouterTimeWindow("18:00", "21:00")
          },
        )
      }
    }
  }

  fun addDomain(input: String): String? {
    // Returns an error text or null; a domain already present succeeds without counting toward the
    // cap.
    val domain = routerDomainName(input) ?: return routerDomainProblem
    if (domain !in domains) {
      if (domains.size >= 100) return "自定义网址最多 100 个。"
      domains += domain
    }
    return null
  }

  fun problem(): String? =
    days?.firstNotNullOfOrNull(::routerWindowProblem)

  fun json(): JSONObject {
    val value = original.copyJSON()
    value.put(
      "schedule",
      days?.let { weekly ->
        obj("days" to arr(weekly.map { windows -> arr(windows.map(RouterTimeWindow::json)) }))
      } ?: JSONObject("{\"value\":null}").opt("value"),
      // an unrestricted schedule is stored as an explicit JSON null
    )
    value.put("blockedApps", arr(blockedApps.distinct()))
    value.put("domains", arr(domains.distinct()))
    return value
  }

  /**
   * Baseline is the rule this draft was loaded from and latest its current version; the schedule
   * overrides latest only when its JSON text differs from baseline.
   */
  fun applyingTo(baseline: JSONObject, latest: JSONObject): JSONObject {
    val edited = json()
    val value = LearningRouterRuleDraft(latest).json()
    if (baseline.optJSONObject("schedule")?.toString() != edited.optJSONObject("schedule")?.toString()) {
      value.put("schedule", edited.opt("schedule"))
    }
    value.put("blockedApps", arr(applyingToMerged(baseline, edited, latest, "blockedApps")))
    value.put("domains", arr(applyingToMerged(baseline, edited, latest, "domains")))
    return value
  }

  private companion object {
    fun JSONObject.scheduleDays(): List<List<RouterTimeWindow>>? {
      val schedule = optJSONObject("schedule") ?: return null
      val grid = schedule.optJSONArray("days")
      // Always yields seven days: a missing days array or day becomes empty and non-object items
      // are skipped, so such a schedule reads as never.
      return (0..6).map { day ->
        val raw = grid?.optJSONArray(day) ?: return@map emptyList<RouterTimeWindow>()
        mutableListOf<RouterTimeWindow>().also { items ->
          for (index in 0 until raw.length()) raw.optJSONObject(index)?.let { item ->
            items += RouterTimeWindow(item.optString("start"), item.optString("end"))
          }
        }
      }
    }

    // Keeps the latest entries unless this draft removed them, then adds the ones this draft introduced.
    fun applyingToMerged(
      baseline: JSONObject,
      edited: JSONObject,
      latest: JSONObject,
      key: String,
    ): List<String> {
      val before = baseline.strings(key).toSet()
      val mine = edited.strings(key).toSet()
      // Example: before {a,b}, mine {b,c}, latest {a,b,d} keeps b and d, drops a, then appends c,
      // giving [b,d,c].
      val retained = latest.strings(key).filter { it !in before || it in mine }
      return (retained + (mine - before)).distinct()
    }
  }
}
