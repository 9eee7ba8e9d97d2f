/*
 * Stand-in for Tencent Kuikly's style values, which no package registry here serves. Written for
 * this project from its callers. Each value turns into the plain string that the core passes to the
 * renderer as a prop value (the formats are listed in manager/RenderBridge.kt).
 */
package com.tencent.kuikly.core.base

import kotlin.math.roundToInt

class Color(val hexColor: Long) {
    constructor(hexColor: Int) : this(hexColor.toLong() and 0xFFFFFFFFL)
    constructor(red: Int, green: Int, blue: Int, alpha: Float) :
        this(((alpha.coerceIn(0f, 1f) * 255f).roundToInt().toLong() shl 24) or ((red.toLong() and 0xFF) shl 16) or ((green.toLong() and 0xFF) shl 8) or (blue.toLong() and 0xFF))

    val alpha: Float get() = ((hexColor shr 24) and 0xFF) / 255f
    val red: Int get() = ((hexColor shr 16) and 0xFF).toInt()
    val green: Int get() = ((hexColor shr 8) and 0xFF).toInt()
    val blue: Int get() = (hexColor and 0xFF).toInt()

    /** The same colour with its alpha set to [alpha] (0..1). */
    fun opacity(alpha: Float): Color = Color(red, green, blue, alpha)

    /** ARGB as an Int, the form Android views take. */

    override fun equals(other: Any?) = other is Color && other.hexColor == hexColor
    override fun hashCode() = hexColor.hashCode()
    override fun toString() = "rgba($red,$green,$blue,${formatAlpha(alpha)})"

    companion object {
        val WHITE = Color(0xFFFFFFFFL)
        val BLACK = Color(0xFF000000L)
        val TRANSPARENT = Color(0x00000000L)

        private fun formatAlpha(alpha: Float): String {
            val rounded = (alpha * 1000f).roundToInt() / 1000f
            return if (rounded == rounded.toInt().toFloat()) rounded.toInt().toString() else rounded.toString()
        }
    }
}

enum class BorderStyle(val value: String) { SOLID("solid"), DASHED("dashed") }

class Border(val lineWidth: Float, val lineStyle: BorderStyle, val color: Color) {
    override fun toString() = "$lineWidth ${lineStyle.value} $color"
}

class BorderRectRadius(val topLeftCornerRadius: Float, val topRightCornerRadius: Float, val bottomLeftCornerRadius: Float, val bottomRightCornerRadius: Float) {
    override fun toString() = "$topLeftCornerRadius,$topRightCornerRadius,$bottomLeftCornerRadius,$bottomRightCornerRadius"
}

class BoxShadow(val offsetX: Float, val offsetY: Float, val shadowRadius: Float, val shadowColor: Color) {
    override fun toString() = "$offsetX $offsetY $shadowRadius $shadowColor"
}

class ColorStop(val color: Color, val stopIn01: Float) {
    override fun toString() = "$color $stopIn01"
}

enum class Direction(val value: Int) {
    TO_BOTTOM(1), TO_RIGHT(3), TO_TOP_RIGHT(5)
}

class Size(val width: Float, val height: Float)

/** A rotation in degrees. */
class Rotate(val angle: Float, val xAngle: Float = 0f, val yAngle: Float = 0f) {
    override fun toString() = "$angle"

    companion object {
        val DEFAULT = Rotate(0f)
    }
}

class Scale(val x: Float = 1f, val y: Float = 1f) {
    override fun toString() = "$x|$y"

    companion object {
        val DEFAULT = Scale(1f, 1f)
    }
}

/** A move by a fraction of the view's own size ([percentX], [percentY]) plus a distance in points. */
class Translate(val percentX: Float = 0f, val percentY: Float = 0f, val offsetX: Float = 0f, val offsetY: Float = 0f) {
    override fun toString() = "$percentX|$percentY|$offsetX|$offsetY"

    companion object {
        val DEFAULT = Translate(0f, 0f)
    }
}

/** The point (fractions of the view's size) that rotation and scale turn around. */
class Anchor(val x: Float = 0.5f, val y: Float = 0.5f) {
    override fun toString() = "$x|$y"

    companion object {
        val DEFAULT = Anchor(0.5f, 0.5f)
    }
}

/** A timing for animateToAttr: a curve, a duration in seconds and a delay in seconds. */
class Animation private constructor(val curve: String, val duration: Float, val key: String = "") {
    var delay: Float = 0f
        private set
    var repeatForever: Boolean = false
        private set

    fun delay(seconds: Float): Animation = also { delay = seconds }
    fun repeatForever(value: Boolean): Animation = also { repeatForever = value }

    override fun toString() = "$curve $duration $delay${if (repeatForever) " repeat" else ""}"

    companion object {
        fun linear(durationS: Float, key: String = "") = Animation("linear", durationS, key)
        fun easeIn(durationS: Float, key: String = "") = Animation("easeIn", durationS, key)
        fun easeOut(durationS: Float, key: String = "") = Animation("easeOut", durationS, key)
        fun easeInOut(durationS: Float, key: String = "") = Animation("easeInOut", durationS, key)
    }
}
