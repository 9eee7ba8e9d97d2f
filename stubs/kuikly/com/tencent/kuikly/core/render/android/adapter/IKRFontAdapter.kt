/*
 * Stand-in for Tencent Kuikly's Android renderer, which no package registry here serves. Written
 * from this project's callers alone; not Kuikly's own code.
 */
package com.tencent.kuikly.core.render.android.adapter

import android.graphics.Typeface

/** Resolves a text's fontFamily prop; a null result keeps the default typeface. */
interface IKRFontAdapter {
    fun getTypeface(fontFamily: String, result: (Typeface?) -> Unit)
}
