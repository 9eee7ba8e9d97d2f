/*
 * Image load state, defaulting to loading with no source and zero dimensions.
 */
package im.startwork.dengke

data class ImageMediaState(
    val status: String = "loading",
    val source: String = "",
    val width: Int = 0,
    val height: Int = 0
)
