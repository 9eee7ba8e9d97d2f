/*
 * Stand-in for Tencent Kuikly's Android renderer, which no package registry here serves. Written
 * from this project's callers alone; not Kuikly's own code.
 */
package com.tencent.kuikly.core.render.android.export

import android.view.View

/** A view the renderer drives: props come in through [setProp], method calls through [call]. */
interface IKuiklyRenderViewExport {
    fun view(): View = this as View

    /** False for a view that holds resources of its own and must never be handed to another tag. */
    val reusable: Boolean
        get() = true

    /** True when the prop was taken; false lets the renderer's external handler try it. */
    fun setProp(propKey: String, propValue: Any): Boolean = false

    fun resetProp(propKey: String): Boolean = false

    fun call(method: String, params: String?, callback: ((Any?) -> Unit)?): Any? = null

    fun onDestroy() {}
}
