/*
 * Records a return target: scope, navigation value, offset and an optional question.
 */
package im.startwork.dengke

data class ResultReturn(
    val scope: String,
    val navigation: Int,
    val offset: Float,
    val question: String? = null
)
