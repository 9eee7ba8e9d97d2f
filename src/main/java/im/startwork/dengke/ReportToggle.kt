/*
 * Passes each key it receives straight to the reports' toggle, with no other work.
 */
package im.startwork.dengke

private class ReportToggle(
    private val reports: LearningReports,
) : (String) -> Unit {
    override fun invoke(key: String) {
        reports.toggle(key)
    }
}
