/*
 * Holds a chosen reward kind, with an optional reason and destination.
 */
package im.startwork.dengke

data class ParentRewardKindChoice(
    val kind: String,
    val reason: String? = null,
    val destination: String? = null
)
