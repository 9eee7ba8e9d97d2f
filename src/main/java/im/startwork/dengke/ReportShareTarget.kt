/*
 * Lists report share targets with titles and scene names; only the two link targets skip rendering
 * an image.
 */
package im.startwork.dengke

enum class ReportShareTarget(val title: String, val scene: String?) {
    WeChatImage("微信·长图", "session"),
    WeChatLink("微信·链接", "session"),
    Moments("朋友圈", "timeline"),
    SaveImage("保存图片", null),
    CopyLink("复制链接", null),
    More("更多", null);

    val needsImage: Boolean
        get() = this != WeChatLink && this != CopyLink
}
