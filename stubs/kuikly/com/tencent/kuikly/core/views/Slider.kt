/*
 * Stand-in for Tencent Kuikly's slider, which no package registry here serves. Written for this
 * project from its callers. The renderer reports dragging as "beginDragSlider", "progressDidChanged"
 * {"value": 0..1} and "endDragSlider"; the thumb view that the page builds (thumbViewCreator) is the
 * slider's child.
 */
package com.tencent.kuikly.core.views

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.Size
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.Event
import com.tencent.kuikly.core.base.event.eventData

/**
 * Stores each setting as a prop named after its setter (thumbSize as thumbWidth and thumbHeight),
 * hands progressDidChanged handlers the event's "value" or 0 when it is missing, and runs the
 * thumbViewCreator builder once, on the slider itself, in didInit.
 */
open class SliderAttr : ContainerAttr() {
    internal var thumbCreator: (ViewContainer<*, *>.() -> Unit)? = null

    fun currentProgress(progress: Float) = setProp("currentProgress", progress)
    fun progressColor(color: Color) = setProp("progressColor", color)
    fun trackColor(color: Color) = setProp("trackColor", color)
    fun thumbColor(color: Color) = setProp("thumbColor", color)
    fun trackThickness(thickness: Float) = setProp("trackThickness", thickness)
    fun thumbSize(size: Size) { setProp("thumbWidth", size.width); setProp("thumbHeight", size.height) }
    fun sliderDirection(horizontal: Boolean) = setProp("sliderDirection", if (horizontal) "horizontal" else "vertical")
    fun thumbViewCreator(creator: ViewContainer<*, *>.() -> Unit) {
        thumbCreator = creator
    }
}

open class SliderEvent : Event() {
    fun progressDidChanged(handler: (Float) -> Unit) = register(PROGRESS_DID_CHANGED) { handler(eventData(it).optDouble("value", 0.0).toFloat()) }
    fun beginDragSlider(handler: (Any?) -> Unit) = register(BEGIN_DRAG_SLIDER) { handler(it) }
    fun endDragSlider(handler: (Any?) -> Unit) = register(END_DRAG_SLIDER) { handler(it) }

    companion object {
        const val PROGRESS_DID_CHANGED = "progressDidChanged"
        const val BEGIN_DRAG_SLIDER = "beginDragSlider"
        const val END_DRAG_SLIDER = "endDragSlider"
    }
}

open class SliderView : ViewContainer<SliderAttr, SliderEvent>() {
    private var thumbBuilt = false

    override fun createAttr() = SliderAttr()
    override fun createEvent() = SliderEvent()
    override fun viewName() = "KRSliderView"

    override fun didInit() {
        super.didInit()
        val creator = attr.thumbCreator
        if (creator != null && !thumbBuilt) {
            thumbBuilt = true
            creator(this)
        }
    }
}

fun ViewContainer<*, *>.Slider(init: SliderView.() -> Unit) {
    addChild(SliderView(), init)
}
