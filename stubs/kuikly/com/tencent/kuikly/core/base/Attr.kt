/*
 * Stand-in for Tencent Kuikly's view attributes, which no package registry here serves. Written
 * for this project from its callers. An Attr stores each prop under a key and, once its view is in
 * the renderer, passes each change on through RenderBridge.setProp. There is no layout engine:
 * sizes, margins and flex props are only stored and passed on. The setters return the Attr, so
 * callers may chain them. Keys and value formats are listed in manager/RenderBridge.kt.
 */
package com.tencent.kuikly.core.base

import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.pager.Pager

open class Attr : PagerScope {
    internal var view: DeclarativeBaseView<*, *>? = null
    internal val props = LinkedHashMap<String, Any?>()

    override val pagerId: String get() = view?.pagerId ?: ""

    fun setProp(key: String, value: Any?) {
        setPropValue(key, value)
    }

    internal fun setPropValue(key: String, value: Any?) {
        val had = props.containsKey(key)
        val old = props[key]
        props[key] = value
        if (!had || old != value) view?.sendProp(key, value)
    }

    fun getProp(key: String): Any? = props[key]

    fun getPager(): Pager = view?.getPager() ?: error("attr is not on a view")
    val pager: Pager @JvmName("pagerValue") get() = getPager()

    private fun p(key: String, value: Any?): Attr {
        setPropValue(key, value)
        return this
    }

    // Size and position
    fun width(width: Float): Attr = p("width", width)
    fun height(height: Float): Attr = p("height", height)
    fun size(width: Float, height: Float): Attr = width(width).height(height)
    fun minWidth(value: Float): Attr = p("minWidth", value)
    fun maxWidth(value: Float): Attr = p("maxWidth", value)
    fun minHeight(value: Float): Attr = p("minHeight", value)
    fun maxHeight(value: Float): Attr = p("maxHeight", value)
    fun left(value: Float): Attr = p("left", value)
    fun top(value: Float): Attr = p("top", value)
    fun right(value: Float): Attr = p("right", value)
    fun bottom(value: Float): Attr = p("bottom", value)
    fun positionAbsolute(): Attr = p("position", "absolute")
    fun absolutePositionAllZero(): Attr = positionAbsolute().left(0f).top(0f).right(0f).bottom(0f)
    fun zIndex(value: Int): Attr = p("zIndex", value)

    fun margin(all: Float): Attr = marginTop(all).marginLeft(all).marginBottom(all).marginRight(all)
    fun margin(top: Float = 0f, left: Float = 0f, bottom: Float = 0f, right: Float = 0f): Attr =
        marginTop(top).marginLeft(left).marginBottom(bottom).marginRight(right)
    fun marginTop(value: Float): Attr = p("marginTop", value)
    fun marginLeft(value: Float): Attr = p("marginLeft", value)
    fun marginBottom(value: Float): Attr = p("marginBottom", value)
    fun marginRight(value: Float): Attr = p("marginRight", value)
    fun padding(all: Float): Attr = paddingTop(all).paddingLeft(all).paddingBottom(all).paddingRight(all)
    fun padding(top: Float = 0f, left: Float = 0f, bottom: Float = 0f, right: Float = 0f): Attr =
        paddingTop(top).paddingLeft(left).paddingBottom(bottom).paddingRight(right)
    fun paddingTop(value: Float): Attr = p("paddingTop", value)
    fun paddingLeft(value: Float): Attr = p("paddingLeft", value)
    fun paddingBottom(value: Float): Attr = p("paddingBottom", value)
    fun paddingRight(value: Float): Attr = p("paddingRight", value)

    // Flex
    fun flex(value: Float): Attr = p("flex", value)
    fun flexDirectionRow(): Attr = p("flexDirection", "row")
    fun flexDirectionColumn(): Attr = p("flexDirection", "column")
    fun flexWrapWrap(): Attr = p("flexWrap", "wrap")
    fun justifyContentCenter(): Attr = p("justifyContent", "center")
    fun justifyContentFlexStart(): Attr = p("justifyContent", "flexStart")
    fun justifyContentFlexEnd(): Attr = p("justifyContent", "flexEnd")
    fun justifyContentSpaceBetween(): Attr = p("justifyContent", "spaceBetween")
    fun alignItemsCenter(): Attr = p("alignItems", "center")
    fun alignItemsFlexStart(): Attr = p("alignItems", "flexStart")
    fun alignItemsFlexEnd(): Attr = p("alignItems", "flexEnd")
    fun alignItemsStretch(): Attr = p("alignItems", "stretch")
    fun alignSelfCenter(): Attr = p("alignSelf", "center")
    fun alignSelfFlexStart(): Attr = p("alignSelf", "flexStart")
    fun alignSelfFlexEnd(): Attr = p("alignSelf", "flexEnd")
    fun alignSelfStretch(): Attr = p("alignSelf", "stretch")
    fun allCenter(): Attr = justifyContentCenter().alignItemsCenter()

    // Look
    fun backgroundColor(color: Color): Attr = p("backgroundColor", color)
    fun backgroundLinearGradient(direction: Direction, vararg colorStops: ColorStop): Attr =
        p("backgroundImage", "linear-gradient(${direction.value},${colorStops.joinToString(",")})")
    fun borderRadius(radius: Float): Attr = p("borderRadius", radius)
    fun borderRadius(radius: BorderRectRadius): Attr = p("borderRadius", radius)
    fun borderRadius(topLeft: Float, topRight: Float, bottomLeft: Float, bottomRight: Float): Attr =
        borderRadius(BorderRectRadius(topLeft, topRight, bottomLeft, bottomRight))
    fun border(border: Border): Attr = p("border", border)
    fun borderLeft(border: Border): Attr = p("borderLeft", border)
    fun borderTop(border: Border): Attr = p("borderTop", border)
    fun borderRight(border: Border): Attr = p("borderRight", border)
    fun borderBottom(border: Border): Attr = p("borderBottom", border)
    fun boxShadow(boxShadow: BoxShadow): Attr = p("boxShadow", boxShadow)
    fun opacity(value: Float): Attr = p("opacity", value)
    fun visibility(visible: Boolean): Attr = p("visibility", visible)
    fun overflow(clip: Boolean): Attr = p("overflow", clip)
    fun touchEnable(enable: Boolean): Attr = p("touchEnable", enable)
    fun overScrollMode(mode: String): Attr = p("overScrollMode", mode)
    fun transform(rotate: Rotate = Rotate.DEFAULT, scale: Scale = Scale.DEFAULT, translate: Translate = Translate.DEFAULT, anchor: Anchor = Anchor.DEFAULT): Attr =
        p("transform", "$rotate|$scale|$translate|$anchor")
    fun transform(scale: Scale): Attr = transform(Rotate.DEFAULT, scale)
    fun transform(translate: Translate): Attr = transform(Rotate.DEFAULT, Scale.DEFAULT, translate)

    // Text (texts, rich texts and inputs read these)
    fun text(text: String): Attr = p("text", text)
    fun color(color: Color): Attr = p("color", color)
    fun fontSize(size: Float): Attr = p("fontSize", size)
    fun fontWeightMedium(): Attr = p("fontWeight", "500")
    fun fontWeightSemisolid(): Attr = p("fontWeight", "600")
    fun fontWeightSemiBold(): Attr = p("fontWeight", "600")
    fun fontWeightBold(): Attr = p("fontWeight", "700")
    fun fontWeight400(): Attr = p("fontWeight", "400")
    fun fontWeight500(): Attr = p("fontWeight", "500")
    fun fontWeight600(): Attr = p("fontWeight", "600")
    fun fontWeight700(): Attr = p("fontWeight", "700")
    fun fontWeight800(): Attr = p("fontWeight", "800")
    fun fontWeight900(): Attr = p("fontWeight", "900")
    fun fontFamily(family: String): Attr = p("fontFamily", family)
    fun lineHeight(height: Float): Attr = p("lineHeight", height)
    fun lineSpacing(spacing: Float): Attr = p("lineSpacing", spacing)
    fun letterSpacing(spacing: Float): Attr = p("letterSpacing", spacing)
    fun lines(lines: Int): Attr = p("numberOfLines", lines)
    fun textAlignCenter(): Attr = p("textAlign", "center")
    fun textAlignRight(): Attr = p("textAlign", "right")
    fun textOverFlowWordWrapping(): Attr = p("lineBreakMode", "wordWrapping")
    fun textShadow(offsetX: Float, offsetY: Float, radius: Float, color: Color): Attr = p("textShadow", "$offsetX $offsetY $radius $color")
    fun textPostProcessor(processor: String): Attr = p("textPostProcessor", processor)

    // Accessibility
    fun accessibility(label: String): Attr = p("accessibility", label)
    fun accessibilityRole(role: AccessibilityRole): Attr = p("accessibilityRole", role.value)
}

open class ContainerAttr : Attr()
