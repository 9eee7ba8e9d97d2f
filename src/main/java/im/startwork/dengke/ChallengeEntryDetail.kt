/*
 * Challenge entry detail whose value may be null; suffix and tone have defaults.
 */
package im.startwork.dengke

data class ChallengeEntryDetail(val prefix: String, val value: Int? = null, val suffix: String = "", val tone: String = "secondary")
