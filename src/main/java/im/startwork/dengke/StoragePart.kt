package im.startwork.dengke

import com.tencent.kuikly.core.base.Color

/** 一段占用的展示原语：用于堆叠条 + 分项表。 */
internal data class StoragePart(val title: String, val hint: String, val bytes: Long, val tint: Color)
