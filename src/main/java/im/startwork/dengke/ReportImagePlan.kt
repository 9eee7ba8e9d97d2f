/*
 * Planned image width and height as floats, paired with an integer sample size.
 */
package im.startwork.dengke

data class ReportImagePlan(
    val width: Float,
    val height: Float,
    val sampleSize: Int,
)
