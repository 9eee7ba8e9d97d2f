/*
 * Stand-in for Tencent Kuikly's Android renderer, which no package registry here serves. Written
 * from this project's callers alone; not Kuikly's own code.
 */
package com.tencent.kuikly.core.render.android.expand.component.list

import android.content.Context
import com.tencent.kuikly.core.render.android.css.ktx.eventCallback
import com.tencent.kuikly.core.render.android.css.ktx.krBoolean
import com.tencent.kuikly.core.render.android.expand.component.KRView

/**
 * A list's pull-to-refresh header ("KRRefreshView"). A pull of its list reports how far it came
 * ("pullingPercentageChanged") and the states PULLING, then REFRESHING on release
 * ("refreshStateDidChange"); "beginRefresh" and "endRefresh" from the page set REFRESHING and IDLE.
 * With "refreshEnable" false a pull does nothing.
 */
class KRRefreshView(context: Context) : KRView(context) {
    private var state = "IDLE"
    private var enabled = true

    override fun setProp(propKey: String, propValue: Any): Boolean {
        if (propKey != "refreshEnable") return super.setProp(propKey, propValue)
        enabled = krBoolean(propValue)
        return true
    }

    override fun resetProp(propKey: String): Boolean {
        if (propKey != "refreshEnable") return super.resetProp(propKey)
        enabled = true
        return true
    }

    override fun call(method: String, params: String?, callback: ((Any?) -> Unit)?): Any? {
        when (method) {
            "beginRefresh" -> report("REFRESHING")
            "endRefresh" -> report("IDLE")
        }
        return null
    }

    /** The list was pulled down by [percentage] of the header's full pull; released when [released]. */
    fun pulled(percentage: Float, released: Boolean) {
        if (!enabled || state == "REFRESHING") return
        eventCallback("pullingPercentageChanged")?.invoke(mapOf("percentage" to percentage))
        report(if (percentage < 1f) "IDLE" else if (released) "REFRESHING" else "PULLING")
    }

    private fun report(next: String) {
        if (state == next) return
        state = next
        eventCallback("refreshStateDidChange")?.invoke(mapOf("state" to next))
    }
}
