/*
 * Renders the study-material screen. renderStudyMaterialLayout takes the presented material from
 * the controller, sizes its column from the page width, and then shows one of two things. A
 * passage goes into a reading panel that is rebuilt when the UI version or the wide flag changes.
 * Any other kind goes into a scrolling list whose scroll events update a video viewport before the
 * row content is drawn. The width helpers all start from one page-width value, so the passage
 * width and the wide flag always agree. The private entry renderer builds one menu row per
 * material, with a hint and icon chosen by kind.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.View

/**
 * Builds one menu entry for a material. The subtitle is an optional practice prefix followed by a
 * hint chosen by kind, and a tap hands the material and navigation id to openStudyMaterial.
 */
private fun ViewContainer<*, *>.renderStudyMenuMaterialEntry(
    contents: StudyContents,
    selected: Boolean,
    controller: LearningController,
    navigationId: String,
    material: JSONObject
) {
    // The kind is read with optString, so a material with no kind key is treated like any
    // non-audio, non-image material and gets one of the reading hints.
    val kind = material.optString("kind")
    // The prefix is added only when the material's id appears in contents.practiceMaterialIDs;
    // otherwise the subtitle is the hint alone.
    val prefix = if (contents.practiceMaterialIDs.contains(material.optString("id"))) "\u7ec3\u4e60\u6750\u6599 \u00b7 " else ""
    // Hints are checked in order: audio, then image, then everything else. allowsReadingNarration
    // is only consulted for that last group, so it never changes the hint for audio or image
    // materials.
    val hint =
        if (kind == "audio") "\u70b9\u5f00\u542c\uff0c\u53ef\u4ee5\u53cd\u590d\u91cd\u542c"
        else if (kind == "image") "\u770b\u770b\u56fe\u7247\u91cc\u6709\u4ec0\u4e48"
        else if (allowsReadingNarration(material)) "\u4e0a\u4e0b\u6ed1\u52a8\u8bfb\u5168\u6587\uff0c\u4e5f\u53ef\u4ee5\u542c\u6717\u8bfb"
        else "\u4e0a\u4e0b\u6ed1\u52a8\u8bfb\u5168\u6587"
    // The icon uses the same audio/image/other split as the hint, so icon and text always describe
    // the same kind. The colours, the 16F value and selected are identical for every kind.
    coursePracticeEntry(material.optString("title"), prefix + hint,
        if (kind == "audio") "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAF0UlEQVR4nO2ajXHbRhCFdysQUoGYCkxVELACUxUYqsBKBSErCF2ByAoEVyCoAsEVmKzAYAXMd4GYocA7AHcE/yb4Zt48z2n23d4aBgjKKj219ANqoB9QA/2AGugH1EA/oAbOMqDNZvMZGyJDLCURGiJDjgpkyKQkV9Xv+Ek5yYAYyEBE/kDjdx1C+q5XVV3KkTnqgBhMLCJ/oViOQyYiU1XN5EgcZUAnGEyVTET+ZFA53imdDojBDKQcTCLnYS7lFbWUjuhsQAxnjD2hCJ2TAj2oaoofTCcDYjhfsRlqyxqlaCnlPw9DwaFy3OQNsQgZYhEZSHlzv0FteSTvG34Qig6Cw5irJpFmVig1ovFMAmCvWMpBGd2iJubs9YAHoygImo2wFzREdazRjEYn0iHsPxGuEtR0VeVopKoF7k3QgGguwpqG8+9gjEKba+K9j8d31Q0qp4c73JvQAT1hibhZoTFN5fjRoZ8hlqJb5CLon5siL2jmEfsbufiBYpop8JNBXxGWicgn5MJ8VprhrfEaEE2MsWfkYqGqiZwRepyLyBfk4p4eU7wVrQfExgMReUMRsrHQMw9nC73OxT2kAt3R61Ja4DOgubg3/cGGQ/xioN8c+4RsLLTlX2arAbFZLOVTy8YKDdmwwC8Geo6wHN0iG3f0bH5ei6JG2OwFi2WfNTI35MaNzgF9D7FM7B8BMvoe4bUoqoVNYnFfPVPt+ANg19D/RMoXaBsjbfhU32ZAL1gs+5irZ8AGBX6x0H+ELSXwKlLkhPCBiPxENqZ64VfPFs4xEfdV9LvWPNGaBpRI+RVGlZWqDuSK4CxLsd+wH1R1Lg4UOSE0xT6jKt8IfcSvBs4yw76iKt85yxi30jSgDWZjpA03t0uDo8TieNhwFuccnD8g0Ez1GVVZkxfhVwdnKrAbVOWeM6X4HnUDmoj9xrbQlp9CLw3ONBf728BUHQ+ckAFN1RF26YScqW5AmZS/7Ksy0iu7/2zhTLHY70OvqhqLhX5AJa8aMKCf2ED2uSMsx68OzjTE3lCVnDPd4XsoskLYBtuDIGfNNcCxvM5lXTSQ4xV0LXAsr3NZFw3keAVdCxzL61zWRQM5XkHXAsfyOpd10UCONaiGAuUok/KpkMkJod1YyqduLHzDiSLUGvq1zsK6aGDDDXYIKXrQI39fRJsR9oTGKBj6tM7Cumhg4w12KEsp33NyvHNocYg9o4EcCD0qtod10cDmXQzIsJTys1OBdwbtRdgbGkgH0J9ie1gXDTTQ1YAMKfvf451Be8/YGHUC/VlnYV000ECXAzKMtKMbN63FYn9lCIberLOwLhpoYoPtQU5dTSIiM3SDqkzV8cbsC/tMxP5WvkYJ+6S4FWo32B7UWM9lXTSQ4xW0hbJEyqdKlVd1vBD6wh6ZlI/0Kvfs4RyOgdoNtgd11nNZFw3keAVtoSzCfqEqBaW/4QfDHibf7PMB8mt7M1DrdS7rooEcr6BdKA2ubQPxwfmUetVaFw3keAXtQmlwbRuID86n1KvWumggxytoF0qDa9tAfHA+pV611kUDOV5Bu1AaXNsG4oPzKfWqtS4ayPEK2oXS4No2EB+cT6lXrXXRQI5X0C6UBte2gfjgfEq9aq2LBnK8gnahNLi2DcQH51PqVWtdNJDjFbQLpcG1bSA+OJ9Sr1rrooEcr6BdKA2ubQPxwfmUetVaFw3kFNgN+gA5zhoDdRH2C1VZU2p+djDsUWA36APkd96bM5CwTALed6hL5ELfxahLxLO3ugFNxP7GXKBEylDz5/+g5gs2QxGqMtXjv80XKJEOe6sbUCzdfucy0sv9Pmikjt6cAzLQSIp9Roey0I7/y8ypemsaUITl6BaFskJDmijwzjhVb4pqoZEhlqKQRlZoTAM53jmn6E1RIzQSYXPxu6QX6JEGCvxoHLs3Ra2hmVjK31zGwqWJbtCWNcpRJojNMzkhx+rNa0D/R/oBNdAPqIF+QA30A2qgH1AD/wDtMsRnBVocfQAAAABJRU5ErkJggg=="
        else if (kind == "image") "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGgUlEQVR4nO2agVEbSRBFuyNgLgIIYS4CyxFYRGARwTmDwxGcM7A2ApTBigisECACRARzr08nH+z07O6ABCdZr+rXp5qZP9NdsEKAyoleTgMa4DSgAU4DGuA0oAFOAxqgakAppYmIfEATEYkooENgjVZoKSK3qrqUkYwaEIMJ2Hc0RcfAAl2p6hrvZXBADCdiN+hCjos7EblkSCu8iKIiDCdgP9CFHCd3IvI7Q1rjLoqKMKAbbIqOmQUDusRdigNiOBMRadGvwEctPLj7BnQtIn+iLo/oC7LJr/GDgH5mIvINnaEuX1X1Whz6BrSUzUt6l0vCFvjBQU8z2bwad7lV1Yk49A3oAQvoGQQV9/zfoSfrx/rqsqat3/CMYrOEJSyDoOKeQ4C2qvpyiwY5VUGHAm1V9eUWDXKqgg4F2qrqyy0a5FQFeRAxkc2DfiKb927GCi1l82BcyhvDnRKWwV3cvtyiQU5V0FPYGrDvaIr6WKArfcMfF7hbwjK4g9uXWzTIqQrawraI3aALGcedbH50WOF7h/tV9eUWDXKqggy2BOwHupA67mTgPdGu4I5VfblFg5yqIIMtN9gUvYQF0Zf4XuGOVX25RYOcqiCWT+T1790+6p4f3NwzYRmc6/blFg1yqoJYfi0j3ruxbiYveE+0Kzg/YRmc6/blFg1yqoJYvpTNS3qXS7Ys8J+wdiabV7kut1p4T7QrODthGZzr9uUWDXKqglj+gAX0DJZn61lr62x9lzXLf8P3BmdX9eUWDXKqgli+xs7QM1ierWdtwB5Ql0eW2+f2BmdX9eUWDXKqgli+lNO3GBsAy2D5tfgP6TWayaZ5e0h/5uNvKKAuX/WIH9ITOb3MswEwF7YssE/oJTSqOpMRcE7A/kAXsnkTbFo9UaN8teIZ7K3qyy0a5FQFGWwJ2AqdoxruUSR6jffCGVPsOwqoxBpdaefZZ7A/YRmsVSzDLRrkVAVtYVvEFugcjeEeTYld4UXIDdhfaCbjmZN7hf+EnIRlsE6xDLdokFMV9BS2WjNzGf52a9AXItd4kX/zWhRRLXPyr/B/ICthGaxRLMMtGuRUBXkQMZHNL8sm8l9zK7QURNRSBiAjYC2K6KXMOesKt7yEZfB5xTLcokFOVdA+4AoBa1FEfdyjc9THnKtfkZn4OIPPKZbhFg1yqoJ2DccHrEURlWh0xHC2kDmXkUMi1+3LLRrkVAXtA66RsBZFVKLRr6gO4eM6C+uigQ03qC6kSEUPWkb8vn1DsB4SZ3KvOlvdZmg9DUrsOUWWLzt5t1HqV4DW5G5dTMH1Gw7yZAx04qH8uWo2Z8jGj7+jqOgWzM/a8yxroHRByW4xrCbl4YI2HEOu6Q0ssPN2UONmr3ENqKvfXJ3MBu5e4mvWpYB3CHrlqTntKyvKeOWfZs09vUMNNsTvi2vwN2NxZmvAmOT5cttwW0h9RDOOxMZ1XUbJj4bWhqs27K9mmxeKyMNXZmcFB8V3TAp2N8LrGUGYa5qh0VSbg2aU33f7Hv1xwbHyPjTaLsXzRbpoqVOoqlHG5lPa0SPvlrjBYy5xkOZdlQ+zgfzmVJqxCltOTGL0irOe7sX4SQHWw0UjRW0wWXjTCpJGsUqDlPzUqSEBL0SoWrs4P6b/6bm+OdzM3pNDtJ7RUmrMzGNpbHfIezX3xiRu/K13kE8THnNbyk6Rvy+yYtNcXTnlEYzRGxA51RG3m1VeAnl0W2ZR1hHDkh6w8r++Y/NVPa3jBVsSPF1a6XNNRMxy7z52JvNzJsGQsFSLSDTnfl2jJ2bSnsdEwNtHqQQbTXfVb8Lz/uU2yuu45Ezy0dJ66RR5wL23vzyOXUuTGdo4umWmuQQeMbLMCuxavW7MvIZPLGsw01wIVlKdVjxxp/vv3HgGGDL/xr09XeMxqgDE8IvT/8M4Obx5FNmPrX9I5LQUnv0jPXdrzhUVkSuSfN4rZ0msnHlsO6smExaXJW6vcWSvVZF9xHIdbq7AiDlujxuxzqoVcmonq4SuGtm86Z7uuMFjxh5lHZsrmwb5rY9Zp/Q+/49MT8YYsTBcJB9+B1fGstZVz6CkJoIpnH4lPAgT0SXpF5Hm9tcXg+PwNL47b46bEZ7e56i9mV/VXw7wF3pLUrnh5HxOodmnQPc2JhUOFQ4MYiFU2LQc+DqSuU6aOyjKD1f0DK7SK6oiD4sAAAAAElFTkSuQmCC"
        else "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAFRklEQVR4nO2cgW0bRxBFZyvQqQK5BHUQpgIrFZipgFIFojqgKsipArOD0BVELbgCHSvYvAEj4Mw9cnYnd+TK5gM+fgDPzv8ayJAUGw5y4SiXAxlcDmTgPlCMcSYiv6GZiNyiBp2KDrUhhAd8UooPxGEa7C90h86NHulPfDICyobj3GJf0Seph0mPFFAWHKfB/kGfpD4mO1JAWXCgr9gdqpVJjhSQCceZicjfqHZGP1JAJhxoKSKPaJ8tukdrinX4qJAbsVJGPVJAJvTcyO5L+j5/UGaNTwK5ERviBX1BhxjtSAGZ0PMNa9APUCLrvRdyI5ZAbOCXWjnBkQIyoUzEEiiQ9d4LsUdz+eVWJj5SQCYUiVgC4VnvvRBr5jLSyoRHCsiEEhFLIDjrvRdis3IZa2WiIwVkQoGIJRCa9d4Lsdm5jLYywZECMiE8YgkEZr33QmxRLuOtjHykgEwIjlgCYVnvvRBbnMuTVkY8UkAmhEYsgaCs916I7bAr9APEHs3lXSsjHSkgEwIjlkBI1nsvxG7E+Q0qb1s5fqRndtzjR8n6AAmLWAIBWe+9ELuU4R9xOjQXkW/hyI84vG/l8JE63l7jR8n6AAmKWAIBWe+9EDuTCX9Ipr7Z3xxQKBqxBPZnvf8/EL3GPqPRob7Z3xxQKHnOAzXYK7pBo0J9s785oFAyYgnsH3zPeIM9orkM/JD7Hx1qWfGAH4V9t9ga3aDRIHuwfx9zQKFgxBLYP/ie8RW2QDlkfTVhZ4O1MuJvN3IH+/cxBxTKlR7oDdMPKIesrybvsHsmuz9qmsnuj5uukAtyB/v3MQcUSpUeqMNyi29Z0+CTQZ+i/n3MAYX9RQGMr7AFyuEphLCUCaFPUf8+5oDC/uIAnuiR5nL4M2mLVqxYysTQpbj/O+aAwn53QA1Q393fHFDY7w6oAeq7+5sDCvvdATVAfXd/c0BhvzugBqjv7m8OKOx3B9QA9d39zQGF/UUBjDfYI5rL9N9Rd6ilygM+CH0ilsCbwf59zAGF/UUBjK+wBTolz9S5xxPoU9S/jzmgsL8ogPE3rEGnpKPONZ5An6L+fcwBhf1FAYx32BU6JVvqNHgCfYr69zEHFPYXBTC+whbolDyFAz9u0Keofx9zQGF/cQBP9Ehzmf4zaYtWVFnKAehS3P8dc0BhvzugBqjv7m8OKOx3B9QA9d39zQGF/e6AGqC+u785oLDfHVAD1Hf3NwcU9rsDaoD67v7mgMJ+d0ANUN/d3xxQ2N9hyZdr9me9Pyd0b7A3tM/Bbyz7ZH2AhGzE+Tfezw3d57L7hxD2+RZCmIlB7oGWsvvpfJ8OzWUXpv9dFfT+gq1Qg/Z5Cke+uXwn90AzmfBvvJ+J30MIGzHIOpDCkdbYZ/Qz8BJCmEsGJQdqsFd0gz4y39EtB+pwk4Cy4Ui32Bp91CN9R3cc5xXPIqAiOFKDtfLxfru9oHuO0+HZBOSCQ81k97fdZ8KnLLpCNaH/G+QVbQRxmI04cB/oV+FyIIPLgQz+BQIal2cb0fTjAAAAAElFTkSuQmCC",
        Design.sky, Design.skySoft, selected, 16F) {
        // The tap passes the navigationId this entry was rendered with, not one looked up at tap
        // time.
        controller.openStudyMaterial(material, navigationId)
    }
}

fun ViewContainer<*, *>.renderStudyMaterialLayout(
    m: LearningController,
    state: ReadingUIState,
    refresh: Function0<Unit>,
    version: Function0<Int>,
    uiVersion: Function0<Int>
) {
    // Nothing is rendered when the controller has no presented material.
    val material = m.presentedStudyMaterial() ?: return
    // This is true for any screen value other than "studyMaterial", and it is passed only to
    // StudyVideoViewport.
    val outsideStudyScreen = m.screen != "studyMaterial"
    // A trial draft can be edited unless it is being previewed as a student.
    val editable = m.trialSession?.draft != null && m.trialSession?.studentExperience != true
    // The navigation id is captured once per render, so the passage check and the row content both
    // compare against the same identity.
    val navigationId = m.studyNavigationIdentity()
    View {
        attr {
            flex(1.0F)
            // Uses the same page-width calculation as the wide flag, so the column width and the
            // reading layout stay consistent.
            width(renderStudyMaterialContentWidth(material, m, this@renderStudyMaterialLayout))
            // Passages are centred. Other kinds align to the start with a 24 left margin, which
            // matches the 48 subtracted in the non-passage width.
            if (material.optString("kind") == "passage") {
                alignSelfCenter()
            } else {
                alignSelfFlexStart()
                marginLeft(24.0F)
            }
            paddingTop(8.0F)
            paddingBottom(16.0F)
        }
        if (material.optString("kind") == "passage") {
            // The bound key joins the UI version and the wide flag, for example "3|true". A change
            // to either rebuilds the panel, so crossing the 768 width threshold swaps the reading
            // layout.
            vbind({
                "${uiVersion()}|${renderStudyMaterialWide(m, this@renderStudyMaterialLayout)}"
            }) {
                // The wide flag is recomputed inside the block so the panel is built with the same
                // value that produced the key.
                readingPanel(material, renderStudyMaterialWide(m, this@renderStudyMaterialLayout), state, true,
                    refresh, m, version, false) {
                    // The trailing lambda returns whether this render's navigationId is still the
                    // current one.
                    m.studyNavigationCurrent(navigationId)
                }
            }
        } else {
            // Non-passage materials are placed in a list so their content can scroll.
            List {
                // A new viewport is created each time the list is built. It is bound to this list
                // and told whether the layout sits outside the study screen.
                val viewport = StudyVideoViewport(m, this, outsideStudyScreen)
                attr {
                    flex(1.0F)
                }
                event {
                    scroll {
                        // Every scroll event is passed to the viewport, which is also handed to
                        // the row content below.
                        viewport.update(it)
                    }
                }
                View {
                    // All controller, state and version callbacks are forwarded unchanged,
                    // together with the editable flag computed above.
                    renderStudyMaterialRowContent(material, m, viewport, version, editable, uiVersion,
                        this@renderStudyMaterialLayout, navigationId, state, refresh, this)
                }
            }
        }
    }
}

/**
 * The page width is the pager's pageViewWidth as adjusted by parentContentViewport for this
 * controller.
 */
private fun renderStudyMaterialPageWidth(controller: LearningController, container: ViewContainer<*, *>): Float {
    return parentContentViewport(controller, container.pager.pageData.pageViewWidth)
}

private fun renderStudyMaterialWide(controller: LearningController, container: ViewContainer<*, *>): Boolean {
    // The comparison is inclusive, so a page exactly 768 wide uses the wide layout.
    return renderStudyMaterialPageWidth(controller, container) >= 768f
}

internal fun renderStudyMaterialContentWidth(material: JSONObject, controller: LearningController, container: ViewContainer<*, *>): Float {
    val pageWidth = renderStudyMaterialPageWidth(controller, container)
    if (material.optString("kind") == "passage") {
        // For a passage, the page width is capped at 824, then a 64 gutter (wide) or 40 gutter
        // (narrow) is subtracted, and the result is floored at 0. Page 1000 gives 824 − 64 = 760;
        // page 500 gives 500 − 40 = 460; page 30 gives 0.
        return (Math.min(pageWidth, 824f) - if (renderStudyMaterialWide(controller, container)) 64f else 40f).coerceAtLeast(0f)
    }
    // For other kinds, 48 is subtracted, the result is capped at 712 and floored at 0. Page 1000
    // gives 712, page 600 gives 552, and page 40 gives 0.
    return pageWidth.let { (it - 48f).coerceAtMost(712f) }.coerceAtLeast(0f)
}
