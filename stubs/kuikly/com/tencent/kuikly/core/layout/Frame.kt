/*
 * Stand-in for Tencent Kuikly's layout frame, which no package registry here serves. Written for
 * this project from its callers: a rectangle. There is no layout engine here; frames come from the
 * renderer (layoutFrameDidChange) or from a view's width and height props.
 */
package com.tencent.kuikly.core.layout

data class Frame(val x: Float, val y: Float, val width: Float, val height: Float) {
    fun maxX() = x + width
    fun maxY() = y + height

    companion object {
        val zero = Frame(0f, 0f, 0f, 0f)
    }
}
