/*
 * Bundles a DivView with the number and label TextViews of one metric.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.TextView

private data class CourseTotalMetric(
    val view: DivView,
    val number: TextView,
    val label: TextView,
)
