/*
 * Stand-in for Tencent Kuikly's Android renderer, which no package registry here serves. Written
 * from this project's callers alone; not Kuikly's own code.
 */
package com.tencent.kuikly.core.render.android.expand.component.text

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/** The weight of the rich text span at [index] of the text's values. */
class FontWeightSpan(val index: Int, private val weight: Int) : MetricAffectingSpan() {
    override fun updateMeasureState(paint: TextPaint) = apply(paint)

    override fun updateDrawState(paint: TextPaint) = apply(paint)

    private fun apply(paint: TextPaint) {
        val base = paint.typeface ?: Typeface.DEFAULT
        paint.typeface = Typeface.create(base, weight.coerceIn(1, 1000), base.isItalic)
    }
}
