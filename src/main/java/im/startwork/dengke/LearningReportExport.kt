/*
 * Checks report image width, height and density, and returns null when any of them is out of
 * range.
 */
package im.startwork.dengke

import kotlin.math.ceil
import kotlin.math.sqrt

internal fun reportImagePlan(width: Float, height: Float, density: Float): ReportImagePlan? {
    if (!width.isFinite() || width !in 393f..1024f || !height.isFinite() || height <= 0f ||
        height > 16_000f || !density.isFinite() || density <= 0f
    ) return null
    // Scale is the smallest of 2, 16000/height and a 20M-pixel area limit; for example, 400x1000
    // gives 2.
    val scale = minOf(2.0, 16_000.0 / height, sqrt(20_000_000.0 / (width * height)))
    return ReportImagePlan(width, height, ceil(density / scale).toInt().coerceAtLeast(1))
}
