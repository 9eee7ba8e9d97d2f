/*
 * Immutable piece of study text with a flag marking whether it is emphasized.
 */
package im.startwork.dengke

internal data class StudyTextRun(

    val text: String,

    val emphasized: Boolean

)
