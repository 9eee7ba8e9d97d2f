/*
 * Callback form of report toggling: each key goes straight to reports.toggle.
 */
package im.startwork.dengke

internal class ToggleReportAction(
    private val reports: LearningReports
) : (String) -> Unit {
    override fun invoke(key: String) = reports.toggle(key)
}
