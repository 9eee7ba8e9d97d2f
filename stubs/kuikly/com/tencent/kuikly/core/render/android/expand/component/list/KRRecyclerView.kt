/*
 * Stand-in for Tencent Kuikly's Android renderer, which no package registry here serves. Written
 * from this project's callers alone; not Kuikly's own code.
 */
package com.tencent.kuikly.core.render.android.expand.component.list

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import com.tencent.kuikly.core.render.android.css.ktx.eventCallback
import com.tencent.kuikly.core.render.android.css.ktx.resetCommonProp
import com.tencent.kuikly.core.render.android.css.ktx.setCommonProp
import com.tencent.kuikly.core.render.android.css.ktx.clearEvents
import com.tencent.kuikly.core.render.android.export.IKuiklyRenderViewExport
import org.json.JSONObject

/**
 * A scrolling list or scroller: its children stand one below the other in [content], and each
 * scroll goes to the page's "scroll" callback as offsetX/offsetY in dp. A page list ([paging]) in a
 * row ("flexDirection" "row") stands its pages side by side, the content moved so that the page in
 * view ("defaultPageIndex", "scrollToPageIndex") is at the list's left edge. A finger that drags the
 * list down from its top pulls its refresh header, which reaches its full pull at [PULL_DP].
 */
class KRRecyclerView(context: Context, private val paging: Boolean = false) : ScrollView(context), IKuiklyRenderViewExport {
    val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    init {
        addView(content, ViewGroup.LayoutParams(-1, -2))
        setOnScrollChangeListener { _, x, y, _, _ ->
            val density = resources.displayMetrics.density
            eventCallback("scroll")?.invoke(mapOf("offsetX" to x / density, "offsetY" to y / density))
        }
    }

    private var pullStart = Float.NaN

    /** The page list's page in view. */
    private var page = 0

    override fun setProp(propKey: String, propValue: Any): Boolean = when {
        paging && propKey == "flexDirection" -> {
            content.orientation = if (propValue == "row") LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            true
        }
        propKey == "defaultPageIndex" -> {
            showPage((propValue as? Number)?.toInt() ?: 0)
            true
        }
        else -> setCommonProp(propKey, propValue)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        showPage(page)
    }

    /** Brings page [index] of side-by-side pages into view: the content moves left by the page's offset. */
    private fun showPage(index: Int) {
        page = index
        if (content.orientation == LinearLayout.HORIZONTAL) content.scrollTo(content.getChildAt(index)?.left ?: 0, 0)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val header = refreshHeader()
        if (header != null) when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> pullStart = if (scrollY == 0) event.y else Float.NaN
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> if (!pullStart.isNaN()) {
                val pulled = (event.y - pullStart) / (PULL_DP * resources.displayMetrics.density)
                header.pulled(pulled.coerceIn(0f, 1f), event.actionMasked == MotionEvent.ACTION_UP)
            }
            MotionEvent.ACTION_CANCEL -> pullStart = Float.NaN
        }
        return super.dispatchTouchEvent(event)
    }

    /** The list's refresh header: its own item, else the one that stands just above the list. */
    fun refreshHeader(): KRRefreshView? {
        (0 until content.childCount).map(content::getChildAt).firstOrNull { it is KRRefreshView }?.let { return it as KRRefreshView }
        var branch: View = this
        while (true) {
            val parent = branch.parent as? ViewGroup ?: return null
            if (parent is KRRecyclerView) return null
            (0 until parent.indexOfChild(branch)).map(parent::getChildAt).lastOrNull { it is KRRefreshView }?.let { return it as KRRefreshView }
            branch = parent
        }
    }

    override fun resetProp(propKey: String): Boolean = resetCommonProp(propKey)

    /** setContentOffset takes "x y [animated]" in dp; scrollToPageIndex {"index"} brings a page into view. */
    override fun call(method: String, params: String?, callback: ((Any?) -> Unit)?): Any? {
        if (method == "scrollToPageIndex") showPage(JSONObject(params ?: "{}").optInt("index"))
        if (method == "contentOffset" || method == "setContentOffset") {
            val parts = params.orEmpty().split(' ').mapNotNull { it.toFloatOrNull() }
            val density = resources.displayMetrics.density
            scrollTo(((parts.getOrNull(0) ?: 0f) * density).toInt(), ((parts.getOrNull(1) ?: 0f) * density).toInt())
        }
        return null
    }

    override fun onDestroy() = clearEvents()

    fun addItem(child: View, index: Int) =
        content.addView(child, if (index in 0..content.childCount) index else content.childCount)

    private companion object {
        const val PULL_DP = 60f
    }
}
