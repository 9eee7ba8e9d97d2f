/*
 * Stand-in for Tencent Kuikly's Android renderer, which no package registry here serves. Written
 * from this project's callers alone; not Kuikly's own code.
 */
package com.tencent.kuikly.core.render.android.expand.component

import android.content.Context
import android.widget.FrameLayout
import com.tencent.kuikly.core.render.android.css.ktx.clearEvents
import com.tencent.kuikly.core.render.android.css.ktx.resetCommonProp
import com.tencent.kuikly.core.render.android.css.ktx.setCommonProp
import com.tencent.kuikly.core.render.android.export.IKuiklyRenderViewExport

/**
 * The container view ("KRView"), and the base of the app's own native views: takes the common
 * props (colours, opacity, visibility, accessibility text, event callbacks).
 */
open class KRView(context: Context) : FrameLayout(context), IKuiklyRenderViewExport {
    override fun setProp(propKey: String, propValue: Any): Boolean = setCommonProp(propKey, propValue)

    override fun resetProp(propKey: String): Boolean = resetCommonProp(propKey)

    override fun onDestroy() = clearEvents()
}
