/*
 * Shared list attribute block setting flex 1 so the list fills leftover space.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ListAttr

internal val listFlexOne: ListAttr.() -> Unit = { flex(1f) }
