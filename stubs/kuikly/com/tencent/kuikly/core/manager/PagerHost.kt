/*
 * Stand-in for Tencent Kuikly's page start-up, which no package registry here serves. Written for
 * this project (its renderer stand-in calls it); it is not Kuikly's own API. See RenderBridge.kt.
 */
package com.tencent.kuikly.core.manager

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.pager.PagerManager

object PagerHost {
    /**
     * Starts [pager] on the main thread: it reads [pageData] ("pageViewWidth", "pageViewHeight",
     * "density" and "param": the launch params the page reads as pagerData.params), runs
     * created(), sends the root's props (tag 0), builds body() through [bridge], runs viewDidLoad(). The answer carries the renderer's reports back to the page.
     */
    fun start(pager: Pager, pageData: JSONObject, bridge: RenderBridge): RenderEvents {
        val id = PagerManager.add(pager)
        pager.start(id, pageData, bridge)
        return object : RenderEvents {
            override fun fireViewEvent(tag: Int, event: String, data: String?) {
                val parsed: Any? = data?.let { runCatching { JSONObject(it) }.getOrElse { _ -> data } }
                pager.runOnPage { pager.fireViewEvent(tag, event, parsed) }
            }

            override fun onPagerEvent(event: String, data: String?) {
                val parsed = data?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()
                pager.runOnPage { pager.firePagerEvent(event, parsed) }
            }

            override fun destroy() {
                pager.runOnPage { pager.destroy() }
            }
        }
    }
}
