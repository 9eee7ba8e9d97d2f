/*
 * Describes a share target; by default it is enabled, is not WeChat and has no image.
 */
package im.startwork.dengke

class ShareDestination(
    val id: String,
    val title: String,
    val icon: String?,
    val wechat: Boolean = false,
    val enabled: Boolean = true,
    val image: String? = null,
)
