/*
 * Stand-in for Tencent Kuikly's Android renderer, which no package registry here serves. Written
 * from this project's callers alone; not Kuikly's own code.
 */
package com.tencent.kuikly.core.render.android.export

/** Takes the props that a view itself does not handle. */
interface IKuiklyRenderViewPropExternalHandler {
    fun setViewExternalProp(view: IKuiklyRenderViewExport, key: String, value: Any): Boolean

    fun resetViewExternalProp(view: IKuiklyRenderViewExport, key: String): Boolean
}
