/*
 * Builds the row views for a document import screen: each imported page gets a tappable title
 * area, an optional move-up button and a remove button, and each word entry gets a grouped link
 * with hint lines beneath it. Every tap handler goes through renderIfCurrent with the surface
 * string captured when the row was built, so a tap acts only if that surface is still current on
 * the LearningDocumentImport. Handlers pass just the item's "id" string to the import object,
 * which carries out showing, reordering and removal. Word entries swap empty text and meaning for
 * placeholder labels before they are drawn.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

// Runs the action only while the given surface is still the current one.
private fun renderIfCurrent(documentImport: LearningDocumentImport, surface: String, action: () -> Unit) {
    // The check runs at tap time, not build time, so a row still on screen after the surface
    // changes ignores taps instead of acting on items from an older surface.
    if (documentImport.surfaceCurrent(surface)) action()
}

/**
 * Lays out one page row in the given DivView as a horizontal line at least 52 high, with 16 left
 * and 8 right padding. i is the zero-based position: it hides move-up on the first page and gives
 * the one-based page number in spoken labels.
 */
private fun buildImportRow(
    i: Int,
    title: String,
    subtitle: String?,
    documentImport: LearningDocumentImport,
    item: JSONObject,
    surface: String,
    view: DivView
) {
    view.attr {
        flexDirectionRow()
        alignItemsCenter()
        minHeight(52f)
        paddingLeft(16f)
        paddingRight(8f)
    }
    view.apply {
        View {
            attr {
                // The title area takes flex 1, so it absorbs spare width and the fixed 44-wide
                // buttons stay at the right edge.
                rowAccessibilityAttr(title, subtitle, this)
            }
            View {
                rowTitle(subtitle, title, this)
            }
            symbol(
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==",
                14f, Design.parentFaint
            )
            // Tapping anywhere in the title area, the trailing icon included, opens the original
            // for this item.
            event {
                click {
                    renderIfCurrent(documentImport, surface) { showOriginalAction(documentImport, item) }
                }
            }
        }
        // Move-up is left out for the first page rather than shown disabled. With three pages, the
        // rows at index 1 and 2 get it and the row at index 0 does not.
        if (i > 0) {
            View {
                attr {
                    size(44f, 48f)
                    allCenter()
                    // The label uses i + 1, so the page at index 2 is announced as 第 3 页.
                    accessibility("第 ${i + 1} 页上移")
                }
                symbol(
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADCElEQVR4nO2YwZHUMBBFuyPYJQI4w4UiIUQESwhsBkMEliIgFS5wJwKGCMQTu6ZmRyPJ9tjWHPpV/fpTZandfsdRMaqYoAYmqIEJamCCGpigBiaogQlqYIIamKAGJqiBCWpwE4JijK+pb+Q9SXxX1Q90d25F0A/qLTnlJ5Le0V3pLgg5A+XkMh5Jn+huKOlGQ85IV0lKujBRzkg3SUp2Z6ackS6SlOzKQjkju0tSshtXyhnZVZKSXVhJzshukpRszspyRnaRpGRTJsgJ5CO5RO1ZYnNJSjZjihxVdZyL/M7gmfLIS0dJSjaBDxsoJ2WCIkeAs5HK4Pm//XjspZMkJavDBw2UkzJBn+UkOB+pDM78348jXjpIUrIqfMhAOSkT9EROgjuRyuDci/045mVnSUpWgw8YKCdlgp7JSXAvUhmczfbjqJcdJSlZBRYfKCdlgl6Qk+BupDI4f3E/jnvZSZKSq2HhgXJSJmhBToIZkcrgXnU/rnnZWJKSxbDgQDkpE7QhJ8GcSGVwt7kfV71sKEnJIlhsoJyUCTpBToJZkcrg/qT9uO5lI0lKZsNCA+WkTNCJchLMi1QGMybvxwgvG0hSMgsWOVAPpETQGXISzIxUBnNm7ccYL3VJXxn5mZ7MrAUSLPGbuieXCDpTToKZkcpg1pL9vJQlHRn5ip7MkgWO1B05J+gCOQlmRiqDebP3SzDOy2VJv1T1jcxAySx4+YF6IKcEXSgnwcxIZTBz9n4jjPSSS3pU1S8yg0UL8PIkyckTh7kvPYd5kcpg7qL9Rhh79Z5XLbAWfMgmgtag+wIJ/JigGvgxQTXwY4Jq4McE1cCPCaqBHxNUAz8mqAZ+TFAN/JigGvgxQTXwY4Jq4McE1cCPCaqBHxNUAz8mqAZ+TFAN/JigGvg5UnfklD/4uae7ciuCDtQDOeVRF/yHvDY3ISjxLMnJE4v+YN+CmxF0q5igBiaogQlqYIIamKAGJqiBCWpgghqYoAYmqIEJavAXAaxwWL57kq4AAAAASUVORK5CYII=",
                    20f, Design.parent
                )
                event { click { renderIfCurrent(documentImport, surface) { moveUpAction(documentImport, item) } } }
            }
        }
        // The remove button is built for every row, including a lone page.
        View {
            attr {
                size(44f, 48f)
                allCenter()
                accessibility("移除第 ${i + 1} 页")
            }
            symbol(
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEpElEQVR4nO2b0XEaWRBF+0VgHIFHGTiD1UZgbQTLRiA7Ag0Z4AgWRbByBCtn4AyMIzCKAJ8uUFWXZgDf5j3JsjhVXa2Pe9/taQYxH1DsxF5OCzrAaUEHeLQFrdfrzsz+pt5uqzONpZl92dZ1KWVpj0ChmsNyrmi91aVnSTN6UwrVDBYzof1HnVsbbs3sLxa1ojeh9YL+p51bW25Z0J/0JhSqCSynN7Mr6jGYlVJ6a0CTBbGczsy+Uo/JWWnwj7vVgnrbffdcU716MZzZGT7bfBKOMSsN7qJCVYeLuaG9ox5yXUqZ2hFw9sLGl/SJsy/oVWm1oK+0zoacFfHOeQhndzb+9l1y9hm9KoWqDhexpg3gAqrkcXzT8yPVD3SYv+kFcHzT8yPVD3SYv+kFcHzT8yM7D2SGCe2KmpqZ//07sqIW7PUDfZR9C5rTLqmXwEeW9J4+YN+CvtMm1EtgxYJe0wfsW9CK9op6CdyxoAl9wL4FzWmX1EtgVnY8he9ckLNd0tR+3zvpjprvWo6zd0FjsLQ1bQAh8lktYcwqc0pih9wqwa1hzCpzSmKH3CrBrWHMKnNKYofcKsGtYcwqc0pih9wqwa1hzCpzSmKH3CrBrWHMKnNKYofcdDDWCe2KmtqGBbYP9FFUfQTvmjYA/8E5I5LYITcdjHVOu6QiH7G+pw9Q9RG86TkjktghNx2M9TttQkVWWF/TB6j6CN70nBFJ7JCbDsYqeZFL+gjWtDciiR1y08FYJS9ySR/BmvZGJLFDbjoYq+RFLukjWNPeiCR2yE0HY5W8yCV9BGvaG5HEDrnpYKySF7mkj2BNeyOS2CE3HYxV8iKX9BGsaW9EEjvkpoOxSl7kkj6CNe2NSGKH3HQwVsmLXNJHsKa9EUnskJsOxip5kUv6CNa0NyKJHXLTwVglL3JJH8Ga9kYksUNuOhir5EUu6SNY096IJHbITQdjlbzIJX0Ea9obkcQOuelgrJIXuaSPYE17I5LYITcdjFXyIpf0Eaxpb0QSO+Smg7FKXuSSPoI17Y1IYofcdDBWyYtc0kewpr0RSeyQmw7GuqK9oqK3WGd0Aeo+gje9JwRSeyQmw7GOqddUpFZ2fH9HFUfwZueMyKJHXKPCsbuFz21DXNsve1B1d+D76g575HEDrlVglvDmFXmlMQOuVWCW8OYVeaUxA65VYJbw5hV5pTEDrlVglvDmFXmlMQOuVWCW8OYVeaUxA65VYJbw5hV5pTEDrlLM3tDPeSsHPljuVowY2fjP7r7VkrpTKBQEoTf0N5RD1kQ/g/9yWHGf2lTG/KJGS/oP02hJAjvbfOdnTEWtnnSXdoTwGydbWab2jiz8pMPmvdkFtTZ+O37HDgr4osnL8hhSb1tXqnnxKyId4+TWpDDkm7N7A/qOfC5lHJuCY5Z0IR2Q/3qS/pMXbCgFV2mUEfBonr7dd9us5J4W0WOXpDDkjrbfHK83dYb6in4Rn3Z1oLlLO1ICnViD6cFHeC0oAP8AOJsvmfBxJaTAAAAAElFTkSuQmCC",
                20f, Design.coral
            )
            event {
                click {
                    renderIfCurrent(documentImport, surface) {
                        removePageAction(documentImport, item)
                    }
                }
            }
        }
    }
}

/**
 * Sets layout and the spoken label on the title area's attr. With a subtitle, the label is the
 * view-original phrase, a full-width comma and then the subtitle. Without one, it ends after the
 * title.
 */
private fun rowAccessibilityAttr(title: String, subtitle: String?, attr: DivAttr) {
    attr.flex(1f)
    attr.flexDirectionRow()
    attr.alignItemsCenter()
    attr.minHeight(48f)
    attr.accessibility("查看${title}原稿" + (if (subtitle == null) "" else "，${subtitle}"))
}

/**
 * Stacks a size-17 title over an optional size-12 coral subtitle. When subtitle is null, only the
 * title Text is added.
 */
private fun rowTitle(subtitle: String?, title: String, view: DivView) {
    view.attr {
        flex(1f)
    }
    view.apply {
        Text {
            attr {
                text(title)
                fontSize(17f)
                color(Design.parent)
            }
        }
        if (subtitle != null) {
            Text {
                attr {
                    text(subtitle)
                    fontSize(12f)
                    color(Design.coral)
                }
            }
        }
    }
}

private fun showOriginalAction(
    documentImport: LearningDocumentImport,
    item: JSONObject
) {
    // The three actions pass only the id string, so the import object must resolve the page from
    // that id.
    documentImport.showOriginal(item.optString("id"))
}

private fun moveUpAction(documentImport: LearningDocumentImport, item: JSONObject) {
    documentImport.moveUp(item.optString("id"))
}

private fun removePageAction(documentImport: LearningDocumentImport, item: JSONObject) {
    documentImport.removePage(item.optString("id"))
}

/**
 * Adds one grouped link per word entry to parentPanel, then adds a padded block of extra lines
 * under it when there is anything to show. Whether the entry is first is passed to
 * parentGroupedLink as i == 0.
 */
private fun renderWordList(
    items: List<Any?>,
    hintsById: Map<String, List<String>>,
    documentImport: LearningDocumentImport,
    surface: String,
    parentPanel: ViewContainer<*, *>
) {
    items.forEachIndexed { i, item ->
        item as JSONObject
        val id = item.optString("id")
        var text: String = item.optString("text")
        // Only a truly empty value gets the placeholder. Whitespace-only text or meaning is kept
        // as it is, because isEmpty does not trim.
        if (text.isEmpty()) text = "新词条"
        var meaning: String = item.optString("meaning")
        if (meaning.isEmpty()) meaning = "请填写释义"
        // The click lambda captures the id string rather than the item, and the surface check runs
        // when the tap happens.
        parentGroupedLink(
            parentPanel,
            text,
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEOElEQVR4nO2b8XETeQyFpWsgmw7SwfkqwK4AXwU4FcBVcFwFBxWwqQBTQdYN3Pg6SAfZNID5lHhEsL0WISvvb2C/mTfSTKQ87cMm+cNRGTnKGFDAGFDAGFDAGFDAGFBAZ0CbzeYVZSEiE1Sh57BGLVqjRlU/UZ8MN72kTOXrTRP0HFq0RjU3XVH3UPQNHFFRPqKp5NGid+g9h7XUTrb3vEZvUIWyaETkz917DgV0TZnKabBjLlV1Sd2DWxYi8i+q0ClouGVGdRQ524M+oFPzjsP+ojrcYsG8QafmUlVr2bIbUCMiL9AQ1Bx2SbU7PlAWMgwrVZ3KFkUOh91SKjQU75HxGg1FS0Dn1Ht2A9pQ9mDhm7mnwLe0wCdoKg96gZ7DCjXyoDWntdQfgts2lD34nkq5xxuD+XDhuWAxp9Qicoaewh1acMqS2gvcEj6vNwbz4UIfYHMhIvagv6Pv4X8054wb6RHuCJ/XG4P5cKEvsLoQ3iLoDB3jDk044UZ6hhvC5/XGYD5c6BPs5pSP6Bj2y9uS2jv4h8/rjcF8uNA3WDbS/R/3Sh/9yO0bvDeUPfD05/XGYD5c6BssK8otOsQ51i01BbzD5/XGYD5cyADbYn29MZgPFzLAtlhfbwzmw4UMsC3W1xuD+XAhA2yL9fXGYD5cyADbYn29MZgPFzLAtlhfbwzmw4UMsC3W1xuD+XAhA2yL9fXGYD5cyADbYn29MZgPFzLAtlhfbwzmw4UMsC3W1xuD+XAhA2yL9fXGYD5cyADbYn29MZgPFzLAtlhfbwzmw4UMsC3W1xuD+XAhA2yL9fXGYD5cyADbYn29MZgPFzLAtlhfbwzmw4UMsC3W1xuD+XAhA2yL9fXGYD5cyADbYn29MZgPFzLAtlhfbwzmw4UMsC3W1xuD+XAhA2yL9fXGYD5cyADbYn29MZgPFzLAtlhfbwzmw4UMsC3W1xuD+XAhA2yL9fXGYD5cyADbYn29MZgPFzLAtlhfbwzmw4UMsC3W1xuD+XAhA2yL9fXGYD5cyADbYn29MZgPFzLAtlhfbwzmw4UMsC3W1xuD+XAhA2yL9fXGYD5cyADbYn29MZgPFzLAtlhfbwzmw4UMsC3W1xuD+XAhA2yL9fXGYD5cyADbYn29MZgPFzLAtlhfbwzmw4UMsC3W1xuD+XAhA2yL9fXGYD5cyADbYn29MZgPFzLAtlhfbwzmw4UMsC3W1xuD+XAhA2yL9fXGYD5cyADbYn29MZgPFzLAtlhfbwzmw4UMsC3W1xuD+XAhA2yL9fXGYD5cyADbYn29MZgPFzLAtlhfbwzmw4UMsC3W1xuD+XAhA2yL9fXGYD5cyADbYn29MZgPFzLAtlhfbwzmw4UMsC3W1xuD+XAhA2yL9fXGYD5cyADbYn29MZgPFzLAtlhfbwzmw4UMsC3W1xuDefuoyRnKZI1atESfuOUG385D+dKFiLxEc1ShCcrkDtuKes9uQI10fxwui1pEFnKYWrq/lsVKH33sbzeghQzztxolcaldf6thEFIjp38VlcJKH716jEMB2ftviX61kFZoTkAt1VF0EIJayMP7f4LO0M+IfUh9jWqCqeUAnQFlQOgVZYIWIvIKPYUrVAsPxMO01JOgaBAIayoPb+Xo1Wn/ynNCaWQABgvI2IZ0jY4x04HCMQYNyCCkWrrfblequpABKSGgqXS/imY64KvHKCGginKLDnFOQC11MAYPyCCkz5TdWzaE8xt1UHaPGgQC+o/yB3pMQ0Az6qAoKoJtSBNkrLSAcAxFI0cYAwoYAwoYAwoYAwoYAwr4svg6eLbsh5kOAAAAAElFTkSuQmCC",
            meaning,
            i == 0
        ) { renderIfCurrent(documentImport, surface) { documentImport.showItem(id) } }
        // Hint lines for this entry, followed by its note when one is set.
        val hints: List<String> = hintsById[id] ?: emptyList()
        val note: String = item.optString("note")
        // Unlike the isEmpty checks above, isNotBlank also treats a whitespace-only note as
        // absent.
        val hasNote = note.isNotBlank()
        // listOfNotNull turns the optional note line into a list of zero or one elements, so it
        // can be appended after the hints.
        val noteLines: List<String> = listOfNotNull(
            if (!hasNote) null else "看一眼：$note",
        )
        // distinct drops repeats and keeps first-seen order. For example, hints [a, b, a] with
        // note n give [a, b, 看一眼：n].
        val lines = (hints + noteLines).distinct()
        // The block is built only when there is at least one line or an AI meaning. hasAIMeaning
        // is checked again inside to add the attribution line after the hint lines.
        if (lines.isNotEmpty() || documentImport.hasAIMeaning(item)) {
            parentPanel.apply {
                View {
                    attr { paddingLeft(16f); paddingRight(16f) }
                    for (line in lines) {
                        // Hint and note lines are drawn at 13 in coral. The attribution line below
                        // passes no color, so it uses parentCopy's default.
                        parentCopy(line, 13f, Design.coral)
                    }
                    if (documentImport.hasAIMeaning(item)) parentCopy("中文由 AI 补充", 13f)
                }
            }
        }
    }
}
