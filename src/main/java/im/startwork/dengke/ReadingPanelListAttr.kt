/*
 * Panel list attributes that let the list grow with flex weight 1.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ListAttr

private val ReadingPanelListAttr: ListAttr.() -> Unit = { this.flex(1f) }
