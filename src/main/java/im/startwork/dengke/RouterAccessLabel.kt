package im.startwork.dengke

/**
 * 一段带语气的标签文案；[tone] 默认为 quiet。
 */
internal data class RouterAccessLabel(val text: String, val tone: String = "quiet")
