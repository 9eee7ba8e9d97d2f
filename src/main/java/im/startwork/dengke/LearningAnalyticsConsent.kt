/*
 * Holds the single listener that forwards consent changes to analytics.
 */
package im.startwork.dengke

/** Holds the callback notified when analytics consent changes. */
object LearningAnalyticsConsent {
    var listener: ((Boolean) -> Unit)? = null
}
