/*
 * List attributes that make the list flex to fill the free space.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ListAttr

private val ReadingLayoutListAttr: ListAttr.() -> Unit = { this.flex(1f) }
