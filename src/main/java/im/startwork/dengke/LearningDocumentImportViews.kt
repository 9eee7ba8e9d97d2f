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
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.Switch
import com.tencent.kuikly.core.views.TextArea

// Runs the action only while the given surface is still the current one.
internal fun renderIfCurrent(documentImport: LearningDocumentImport, surface: String, action: () -> Unit) {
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
        parentPanel.parentGroupedLink(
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

/*
 * Renders the optional word-generation area of a document-import editor and connects its controls
 * to the editor's methods. Small private helpers read an item's id from its JSON and pass it to
 * the editor's open, show, include and practice-question calls, or set a subject field.
 * renderImportedWordGeneration rebuilds its view from editor state on every render. Its word list,
 * "select all" state and progress text all come from the editor's eligible and selected words. A
 * second panel appears once generated words exist, where the user opens the added lessons and
 * confirms they have reviewed them. Failures that allow an inline fallback are shown by
 * renderGenerationFailure.
 */
/**
 * Reads the item's "id" as a string and hands it on, so the editor decides what an absent id
 * means.
 */
private fun openDocumentAction(editor: LearningDocumentImport, item: JSONObject) {
    editor.openDocument(item.optString("id"))
}

/**
 * One subject button in a row: flex(1f) gives each button an equal share of the width. It shows as
 * selected when the item's current subject equals this subject, and it works only while the editor
 * is editable.
 */
private fun subjectAction(label: String, editor: LearningDocumentImport, item: JSONObject, subject: String, itemId: String, view: DivView) {
    view.attr { flex(1f) }
    view.parentAction(label, editor.editable, primary = item.optString("subject") == subject) {
        // The subject write happens inside renderIfCurrent, keyed by itemId, rather
        // than being applied directly.
        renderIfCurrent(editor, itemId) { editor.field(itemId, "subject", subject) }
    }
}

private fun showItemAction(editor: LearningDocumentImport, item: JSONObject) {
    // Passes true as the second argument, unlike showItemByDefaultAction below, which leaves it to
    // the editor's default.
    editor.showItem(item.optString("id"), true)
}

private fun showItemByDefaultAction(editor: LearningDocumentImport, item: JSONObject) {
    editor.showItem(item.optString("id"))
}

private fun includeItemAction(editor: LearningDocumentImport, item: JSONObject) {
    editor.include(item.optString("id"))
}

/**
 * Sends the question text along with the item id, so the editor knows which question to show.
 */
private fun practiceQuestionAction(editor: LearningDocumentImport, item: JSONObject, question: String) {
    editor.showPracticeQuestion(item.optString("id"), question)
}

// Only applies the option while the same item is still the one being edited.
private fun optionAction(editor: LearningDocumentImport, item: JSONObject, optionKey: String, word: JSONObject, value: String) {
    // Uses identity (===), not equality, so a different JSONObject with the same content is
    // rejected too.
    if (editor.item === item) editor.option(optionKey, word.optString("id"), value)
}

private fun ViewContainer<*, *>.renderImportedWordGeneration(m: LearningController, editor: LearningDocumentImport) {
    // The panel also stays visible while a run is in progress, even if configuration no longer
    // enables AI generation, so the progress and cancel controls stay reachable.
    if (m.appConfiguration.aiGenerationEnabled || editor.generating) {
        parentPanel {
            parentCourseDetailLink(
                "补充学习内容（可选）",
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAG+0lEQVR4nO2Z4XXaSBRG36sApYJNKlhRgeUKYCtYuQKgAkMFlitYXEFwBZEqQKlg4wosKmDvWGDLg4RGICRnj+8593z5Mbx585AEJiqfHOVzQDV8DqiGDzGg7XY7JiYYSE4sIvequiJ7pfcBMZxQRP7BMm5UdSk90uuAGI5H/Ismy8jwm6qa7IW+BxRK9dWz50bPvIrYxyNuMZScJTVnZC19D2gpIn/jMR5UNZQzYJ+IMM+4IuYZNyWP0veAngkPj/GLg3wjT6Zin4y6X8ijKPYCTfvEGl0YcpiUPAn22hIHULP2/LULLgU9T4k7dGHGWSLyJNjrtxzQihihC4+cZUyeBHv9lgN6Jjx0wel5QU1T7xZDca+9J8Ml+8zIV3oZEAfxiTU2YUjzKVkJdSNigudwzz5T8oW+BmQauEObBA1XaDOj8YishLrPhIfn8O5qVewcDrIiRmizQMMt2jzS+JishLoZMcBz2LCPR76g2DkcZEuUcY2GH2jz7p0tg7IRMcFzWKjqXHYodgqHCKR8AK/vHGu2RBlD1qRkJbw0IkJpfiVtMKL+XAr0MaC51NxCrFkRI7RZqHUAF6i3JQ6gVu35axe0Db3GUvMQZs2UuEObRFUDaQj1tsQB1Ko9f+2CtqHX0mZhSL8padb4xBoPYE3jnqlXuielamvVLmgT+gyk5vmzh7UZMUCba1WNpQEVtQ72LKPrAc2l5vmzh7UrYoQ2C234HKJWREywyEId6nQ9oFhqnj97WDsl7tAm0dOeQxERSs7Bp1UVnQ2IBj3iGcsY0nBKvsJ6n1hjGV9Yn5EXp8sBzaX89npS1a9SAq8xQxigzUIdr4BzUbwoHNIjJjhFD20etOInVV67lPKfZDOM8J7XZuTFuMiAONgVEcibxxhyyJQ8gDqBlH/qFYllJ3USslUUz4aDXBGBvOnKTw7lk5VQOyX+RFdi2UnthDwLxcbQtE8Uh+JhU8zfPgGHSMlKdnvFUv4sqiPDWHITrdmrDKcB7Zo8dyBFzHCmNLwUB9g/lPyZc8qQimQYS26iDgMrHRANecQIAxEZo4dt8RNDl+aK0JNPLKXZ7VbHL8mHFUv+ZTUj33EwIBoJJf+C5mFbPGEsXAU0kZInQ3+BMGDJ37gBtkWGM/pbSgHFV9h8THzHc9lgLDvZNCVbh359IpA3B3guf9HvinzBHlAs+bOmKZ0MpA7694lA3jxlYIkW/pSxB7QlXEkwFqRgLB8QjhNIPqhAGrzxnEeJF17/YaDglnAllp3US8gPB8e5IgJ50wnOo8QLr/8wUDCWBpO2WGEsXFna7y1m+g8kf4ifQqJHbjFT9DueS4ax5CZ6oYHRr0/sBxJIO5+81Q9pA5uGwscxDrAtMlzhg575vKK/QPI/YMfoYVuYD5op/S2lwMGADDRhNh5jILl/YFukeKMNryp68ol/0GRbPGEsuSt6ysh3KNayay6QN8+9ujKc0dBSHGD/UNr58mquklh2sn9KHsVpQDY07BOBvDnApmR4rTVN7vb6gR42pfFAbE4akA2HCCQfVCD5Q9OVlKaHZCXUXhM+upJgLEjtWM5EsXU4VCD5sAKpH9iQg6TkAbs6P/AYCcaC1ImlZRQvCof0iOnOAdo8aPOfXDcYGXltRl6Miw9oD4edS/mP9r845DfyAF7zTHhos9D/y4/2ezisOag5cBkHtxnrfWKNZXxhfUZeHKcB0axHmHc/lJwlDc7IRlAnlvJn0ox6EfkKa6fEHdokWvhT4NK4DigiJljknkanpDPUmUs+aJtHao3JV1i7IkZos9CObi+D64CeCQ+LZDT6hXSGOoGUfyod1GJt2Z6Ga73Ap1UVlQOiQdPcLYZS3qghw0a3G3W3RBlD6qSkWeMTazyANZU9X4LKzWgyIibowj19T8laqBtLzXOINVPiDm0S7fD5Yzg2oGfCQxcObpEqqDuX/Mq0eaTGmDRrVsQIbRba4fPHcGxAGTFAFzY07pG1UDeQmucQa7ZEGUPWpGRnHBtQREzQhYU2eGepnREDtLlGww+02bCHR3aKYiUcJCJCKT+MYYMRjc+lAdRdESO0WaDhFm0e2WdMdopiLRwoIwZYZEPDHtkY6k2JO7RJ0HCFNjP2i8hOUayFA5nGJlhkoQ2vnD3U84k1NmHIfinZKU4DMnCoiAglp/FtZUO9jBigCxv288jOcR5Q2zCgFTFCFx4Z0JjsnD4HNCXu0IUZA4rIzulzQD6xRheGDCglO6e3ARkYUkYM8BhPqvpVekKxNxjQUsp/Ui3yoBU/yXZB3wMKJf/PwGPcqOP/n12CvgfkEb+k+jYz39S/MqCM7IVeB2RgSKFUX0U32uPVY+h9QAaGNCameIWGRzRfRmPpmQ8xoI/M54Bq+BxQDf8BP7TbZxOP8nIAAAAASUVORK5CYII=",
                if (editor.wordGenerationExpanded) "收起" else "展开",
            ) { editor.toggleWordGeneration() }
            if (editor.wordGenerationExpanded) {
                parentCopy("可全选已核对的词，补充适合学员的例句和阅读。生成后可修改，确认保存后学员才会看到。", size = 13f)
                val eligibleWords = editor.eligibleWords
                // Selection is limited to eligible words. With eligible {a,b,c} and selected
                // {b,d}, selectedVisibleWords is {b} and allSelected is false.
                val eligibleWordIDs = eligibleWords.map { word -> word.optString("id") }.toSet()
                val selectedVisibleWords = editor.selectedWords.intersect(eligibleWordIDs)
                val allSelected = selectedVisibleWords == eligibleWordIDs
                // With no eligible words, allSelected is true (both sets are empty). The
                // isNotEmpty check keeps the label from showing "deselect all" in that case, and
                // the button is disabled.
                parentAction(if (allSelected && eligibleWordIDs.isNotEmpty()) "取消全选" else "全选词条（${eligibleWordIDs.size} 个）", enabled = editor.editable && eligibleWordIDs.isNotEmpty()) {
                    // Clears the selection when all words are selected, otherwise selects every
                    // eligible word.
                    editor.selectGenerationWords(if (allSelected) emptySet() else eligibleWordIDs)
                }
                eligibleWords.forEach { word ->
                    val id = word.optString("id")
                    // Each toggle writes a whole new set based on the visible selection. With
                    // selected {b,d} and eligible {a,b,c}, ticking a gives {a,b}, so d drops out
                    // of the selection.
                    importToggle(
                        word.optString("text") + " · " + word.optString("meaning"),
                        selectedVisibleWords.contains(id),
                        enabled = editor.editable
                    ) { selected ->
                        editor.selectGenerationWords(if (selected) selectedVisibleWords + id else selectedVisibleWords - id)
                    }
                }
                importToggle("补充双语例句", editor.generateExamples, enabled = editor.editable) { editor.configureWordGeneration(examples = it) }
                importToggle("生成语境题和短文阅读", editor.generateReading, enabled = editor.editable) { editor.configureWordGeneration(reading = it) }
                if (editor.generateReading) {
                    // This option only appears when reading generation is on, but its stored value
                    // stays when reading is turned off.
                    importToggle("分别挑战语境与阅读", editor.groupReadingChallenges, enabled = editor.editable) { editor.configureWordGeneration(grouped = it) }
                }
                // The progress total is the number of visible selected words, not all selected
                // ids.
                if (editor.generating) {
                    parentCopy(
                        "正在准备学习内容 ${editor.generatedWordCount} / ${selectedVisibleWords.size} 个词…",
                        size = 15f,
                        color = Design.parentInk
                    )
                    // Cancelling does not depend on editor.editable, so a run can always be
                    // stopped.
                    parentAction("取消生成") { editor.cancelWait() }
                } else {
                    parentAction("生成补充内容", enabled = editor.canGenerateWords) { editor.generateWordContent() }
                }
                // Only rendered inside the expanded section, so a failure is not shown while the
                // section is collapsed.
                renderGenerationFailure(editor)
            }
        }
    }
    // Does not depend on the AI-generation setting, so generated content stays reviewable whether
    // or not that setting is on.
    if (editor.hasGeneratedWords) {
        importCaption("补充内容 · 保存前请核对")
        parentPanel {
            // The link to open the added lessons appears only when there are supplemental lessons.
            val hasAddedQuestions = !editor.supplementalLessons.isEmpty()
            if (hasAddedQuestions) {
                parentGroupedLink(
                    "查看与修改短文、题目和答案",
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGtUlEQVR4nO2bgXETSRBFuyNAFwG6CE5EcCICTAQMEWBHgIgAE8F4IrCI4EQEmAiMI/A6grk3lk2td6a1O9banHR6Vb++a1D/nu4SCEu2yoGNHBbUw2FBPez1gmKME+wNmt1pLiIXLX1V1Z+ygb1dEMuZi4hHU7Fp0IIlfcGLKNo7WM5n7BgNZSUib1lUgz+gakE0novI32gu66fsBI1Ng8647AleDXf0mJN6VvR8jT9AUS80nWCp8RF6Lr5w4WN8MNwz3dHJ4zmh5yn+i94F0XSGnaOpPC8Nl/0DHwT33HY5iQa9ou9PuUORCU0n2Hc0lefnhoum/r1wz77l/EAL8pY8dpa+lvWrW4kTHneK36LIhLBz7Aj9Dj6p6kJ64I59ywmq6qQDdWci8g51Cdp6vLkgAuYi8g96bm7QKZdcSA/c0WNObIK2hm1D7QS7Rl0uqHmF37JpQQsR+Yi63KBjtCSowX8L3M9jTmyCGsu5h4xLbCodqFPsll9fdKF4JeuX9C5vqV/ivw3u5jEnNkH7lzMVkUvU5ZuqzuWOTQtKT78JegDFZs1zwL085sQmaM9yEuR8x2aoyxfqj/FbzGEJiFgGxWbNU8OVPObEJuiw5WzKea+qZ3KHOSwhEcug2Kx5SriOx5zYBN1+OVdoRk6D36KoCEERy6DYrHkquIrHnNgE3X45idequpIW5rCERSyDALPmKeAaHnNiE3Sc5Tz4t+cec1gCI5ZBiFkzNlzBY05sgo6znKBGjjksoRHLIMisGRPae8yJTVBjqDbb5pjDEhyxDMLMmrGgtcec2ATdMNQ9Y+SYwxIesQwCzZoxoK3HnNgE7RkqMVaOOSwNIpZBqFmzLbT0mBOboAOGGisnYQ5Lk4hlEGzWbAPtPObEJuiAocbKuccclkYRyyDcrHkstPKYE5ugA4YaK6eNOSzNIpZBA7PmMdDGY05sgg4YaqycLuawNIxYBk3Mmlpo4TEnNkEHDDVWTglzWJpGLINGZk0NxHvMiU3QAUONlWNhDkvjiGXQzKwZCtEec2ITdMBQY+VswhyW5hHLoKFZMwRiPebEJuiAocbK6cMclgtELIOmZk0fRHrMiU3QAUONlTMEc1guEbEMGps1myDOY05sgg4YaqycoZjDcpGIZdDcrLEgymNObIIOGGqMHDIm2EfkZM0ZNSd4EXNYgiKWQZhZU4KYI+wcWQTtGSpBjsec2AQdlnOKfUBtiu8FJcxhCYpYBkFmTQliLrGplAk6bCiPObEJOiAnQdY1NkFtGur/wDMUFSEoYhkEmTVdiJiL/eFj0AFDkeExJzZBB+TcQ17EMsgozlU8TJBTFVSCiFPsA+pyhWZENbgJ9R5zYhO0YjkJMiOWQY5iGcXDBDlVQSWIuMSmkvNeWx+tlKDWY05sglYuJ0FuxDLIUiyjeJggpyqoC+VTKX9ymfhTWz9i0oVajzmxCfqI5STIjlgGecW5iocJcqqCulB+jH1GXX4QMcOLUOcxJzZBH7mcBPkRyyCzOFfxMEFOVVAXyldS/mz/kxZ+coPHT7C0UCc2QbdYToI+EcsgtzhX8TBBTlVQG0rTsNeoxCsiLvBbeOxU1otciMhUbIJuuZwE/SKWQbZiGcXDBDlVQW0oPcLOUZcbyif8+Yyv36G58GqG+gg6wnIS9I5YBvnFuYqHCXKqgtpQeibrBXRpUGKChhJ0pOUkuFvEMuhRnKt4mCCnKqgNpStZ/7XZlqAjLifB3SKWQZ/iXMXDBDlVQW0ovcZqniUlgo68nAR3q5qreJggpyqoDaUN9gI9hh9oQZslPjrcrWqu4mGCnKqgNpQeY5/RUK7QMon4lTwh3K1qruJhgpyqoC6UX2B/IYuvaCXrpfyUZ4J7Vc1VPEyQUxVUgoiFrP/j9xJdoZWwELQipsGfHe4UsQzuo1hG8TBBTlXQrsBYVXMVDxPkVAXtCoxVNVfxMEFOVdCuwFhVcxUPE+RUBe0KjFU1V/EwQU5V0K7AWFVzFQ8T5FQF7QqMVTVX8TBBTnoZfoEeQI5Z81+HmSbYNepy+y4DnmEOS9hKyt9wviVsie8czORk/aulXb5p6xdY2mxa0ELWn0B2aZCTdWj6eidgnnfYKZqgLp+08C5nYtOC5mJ/prVvvFbje0BzQQmWtMTeoH0m6Ia3VfoWNMEu0Eu0j1yhGQtq8CKKNsKSZtgS7duSrtARy7nATRT1wpIm2Jnsz1+3gI5ZToNvRNFgWNRc1p9EzIWnJnqBdoEbdIFWgljMSgZStaD/I4cF9XBYUA+HBfVwWFAPhwX18C+5By52U0ei2gAAAABJRU5ErkJggg=="
                ) { editor.openSupplemental() }
            }
            // The label also names questions when some were added. The toggle passes its new
            // checked value to reviewGeneratedWords.
            importToggle(
                if (hasAddedQuestions) "已核对新增例句和题目" else "已核对新增例句",
                editor.generatedWordsReviewed,
                enabled = editor.editable
            ) { editor.reviewGeneratedWords(it) }
        }
    }
}

private fun ViewContainer<*, *>.renderGenerationFailure(editor: LearningDocumentImport) {
    // Renders nothing unless a failure exists and its useInlineFallback is true.
    val failure = editor.generationFailure?.takeIf(LearningNotice::useInlineFallback) ?: return
    parentCopy(failure.message, size = 15f, color = Design.coral)
    // Passes back the same failure object that was shown, so the editor can match what the user
    // acknowledged.
    parentAction(failure.button) { editor.acknowledgeGenerationFailure(failure) }
}

/*
 * Renders two parts of a learning document import screen onto a ViewContainer: the supplemental
 * materials and lessons, and a preview of an original scan. Both read JSON rows from the import
 * state e. Each editable control hands its row object back to an edit method on e, so the edit
 * applies to that exact object. The scan preview first counts the included questions, then adds a
 * captioned panel only for each list that is non-empty. Issue-page taps are checked against the
 * document identity captured when the preview was rendered.
 */
/**
 * Materials are rendered before lessons. Each material gets one multiline field, which is
 * read-only when e.editable is false and falls back to a fixed title when the row's title is
 * blank.
 */
private fun ViewContainer<*, *>.renderImportedSupplemental(e: LearningDocumentImport) {
    e.supplementalMaterials.forEach { row ->
        parentPanel {
            importField(row.optString("title").ifBlank { "阅读短文" }, row.optString("text"), e.editable, multiline = true) { e.editSupplemental(expected = row, field = "text", value = it) }
        }
    }
    e.supplementalLessons.forEach { row ->
        importCaption(row.optString("title"))
        parentPanel {
            importField("内容名称", row.optString("title"), enabled = e.editable) { e.editSupplemental(expected = row, field = "title", value = it) }
            // The toggle shows as on whenever the row has a challengeGroups key, whatever that
            // key's value is.
            importToggle("分别挑战语境与阅读", row.has("challengeGroups"), e.editable) { e.setSupplementalLayout(lesson = row, grouped = it) }
            // Formal and practice questions share this loop, and numbering restarts at 1 for each
            // key; two formal questions and one practice question give labels ending in 1, 2 and
            // 1.
            listOf("questions" to "正式题", "practiceQuestions" to "练习题").forEach { (key, label) ->
                row.objects(key).forEachIndexed { index, question ->
                    parentGroupedLink(
                        label + " " + (index + 1),
                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGtUlEQVR4nO2bgXETSRBFuyNAFwG6CE5EcCICTAQMEWBHgIgAE8F4IrCI4EQEmAiMI/A6grk3lk2td6a1O9banHR6Vb++a1D/nu4SCEu2yoGNHBbUw2FBPez1gmKME+wNmt1pLiIXLX1V1Z+ygb1dEMuZi4hHU7Fp0IIlfcGLKNo7WM5n7BgNZSUib1lUgz+gakE0novI32gu66fsBI1Ng8647AleDXf0mJN6VvR8jT9AUS80nWCp8RF6Lr5w4WN8MNwz3dHJ4zmh5yn+i94F0XSGnaOpPC8Nl/0DHwT33HY5iQa9ou9PuUORCU0n2Hc0lefnhoum/r1wz77l/EAL8pY8dpa+lvWrW4kTHneK36LIhLBz7Aj9Dj6p6kJ64I59ywmq6qQDdWci8g51Cdp6vLkgAuYi8g96bm7QKZdcSA/c0WNObIK2hm1D7QS7Rl0uqHmF37JpQQsR+Yi63KBjtCSowX8L3M9jTmyCGsu5h4xLbCodqFPsll9fdKF4JeuX9C5vqV/ivw3u5jEnNkH7lzMVkUvU5ZuqzuWOTQtKT78JegDFZs1zwL085sQmaM9yEuR8x2aoyxfqj/FbzGEJiFgGxWbNU8OVPObEJuiw5WzKea+qZ3KHOSwhEcug2Kx5SriOx5zYBN1+OVdoRk6D36KoCEERy6DYrHkquIrHnNgE3X45idequpIW5rCERSyDALPmKeAaHnNiE3Sc5Tz4t+cec1gCI5ZBiFkzNlzBY05sgg4YaqycAAAAAElFTkSuQmCC",
                        question.optString("prompt"),
                        false
                    ) { e.showSupplementalQuestion(id = question.optString("id")) }
                }
            }
            // Removal is given the row object itself rather than its position.
            parentAction("移除这份补充内容", e.editable, destructive = true) { e.removeSupplemental(lesson = row) }
        }
    }
}

private fun ViewContainer<*, *>.renderOriginalScanPreview(e: LearningDocumentImport, preview: JSONObject, width: Float) {
    // Captured at render time so a later callback can compare it with the identity that is loaded
    // when the callback fires.
    val pdfId = e.documentIdentity

    // Runs the action only while the same document is still loaded and editable.
    fun showCurrentDocument(documentKey: String, action: () -> Unit) {
        if (e.documentIdentity == documentKey && e.editable) {
            action()
        }
    }

    val all = preview.objects("questions")
    // A question with no included flag counts as included. reviewCount also needs a non-blank
    // reviewReason, so it can never exceed lookCount; three questions, one with included false and
    // one with a reason, give lookCount 2 and reviewCount 1.
    val lookCount = all.count { it.optBoolean("included", true) }
    val reviewCount = all.count { it.optBoolean("included", true) && it.optString("reviewReason").isNotBlank() }
    parentPanel { e.renderOriginalPreview(preview, pdfId, lookCount, reviewCount, this) }
    val looks = e.lookQuestions
    if (looks.isNotEmpty()) {
        importCaption("看一眼（${looks.size} 题）· 默认已放进课程")
        parentPanel { e.buildAnswerDisclosure(pdfId, looks, width, this) }
    }
    val issues = preview.objects("issues")
    if (issues.isNotEmpty()) {
        importCaption("不能自动判分（${issues.size}）")
        parentPanel {
            issues.forEach { issue ->
                val page = issue.optInt("page")
                scanPreviewDisclosure(
                    e,
                    section = "issue-${issue.optString("id")}",
                    title = "${issue.optString("label")} · ${issue.optString("reason")}",
                    documentKey = pdfId
                ) {
                    View {
                        attr {
                            paddingLeft(16f)
                            paddingRight(16f)
                            paddingBottom(10f)
                        }
                        parentCopy(issue.optString("prompt"), 16f, Design.parentInk)
                        // The displayOnly flag chooses which of the two status lines is shown.
                        parentCopy(if (issue.optBoolean("displayOnly")) "随课程资料保留，可以查看" else "本次未收录")
                        // If the user has switched documents or editing is off, the tap does
                        // nothing.
                        pageLink(e, issue) { showCurrentDocument(pdfId) { e.showIssuePage(page = page) } }
                    }
                }
            }
        }
    }
    // all is not filtered, so questions marked not included are listed here too.
    if (all.isNotEmpty()) {
        importCaption("全部题目")
        parentPanel { ldiQuestionsPanel(e, all, pdfId, this) }
    }
    val materials = preview.objects("materials")
    if (materials.isNotEmpty()) {
        // Materials get a panel with no caption above it.
        parentPanel { ldiMaterialsPanel(e, materials, pdfId, this) }
    }
}

/*
 * Extension functions on LearningDocumentImport build the Kuikly preview panel for one scanned
 * document. renderOriginalPreview adds a summary header, an editable title field, a subject picker
 * inside a disclosure, and links for viewing the original and adding pages. buildSubjectChoice
 * fills one cell of the subject picker. buildAnswerDisclosure lists the scanned questions. The
 * same documentKey is passed down to every part, so each action callback can reach its scan
 * through renderIfCurrent.
 */
/**
 * Builds the preview panel in order: header, title, subject, then links. Which parts appear
 * depends on usable, pages and canAddPages.
 */
private fun LearningDocumentImport.renderOriginalPreview(
    scan: JSONObject,
    documentKey: String,
    usable: Int,
    glance: Int,
    panel: ViewContainer<*, *>,
) {
    panel.View {
        attr {
            padding(16f)
            paddingBottom(6f)
        }
        // The header switches on usable. At 0 it shows the "can't build a course yet" text;
        // otherwise it shows the count, for example "可以建课：7 题".
        parentCopy(
            if (usable == 0) "还不能建课" else "可以建课：" + usable + " 题",
            20f,
            Design.parentInk,
            true,
        )
        // The "use directly" figure is derived as usable minus glance. With usable 7 and glance 2,
        // the line reads "直接用 5 · 建议看一眼 2 · 不进挑战 " followed by omitted.
        parentCopy(
            "直接用 " + (usable - glance) + " · 建议看一眼 " + glance + " · 不进挑战 " + omitted,
            14f,
        )
        // When nothing is usable, an extra paragraph explains that no question can be auto-graded
        // and suggests re-shooting the pages.
        if (usable == 0) {
            parentCopy(
                "这份资料暂时没有能自动判分的题（作文、计算过程、看不清或缺图等）。可以查看原稿，补拍后重新识别。",
            )
        }
        // Notices from the import object are shown first, followed by those read from the scan's
        // "notices" entry.
        renderImportNotices(this@renderOriginalPreview, importNotices + objects(scan, "notices"), false)
    }

    panel.importField("课程名称", scan.optString("title"), editable) { value ->
        field(identity, "title", value)
    }

    // The disclosure is keyed "subject" and receives both the import object and the documentKey,
    // alongside the other scan disclosures.
    panel.scanPreviewDisclosure(this, "subject", "课程学科", documentKey) {
        View {
            attr {
                flexDirectionRow()
                flexWrapWrap()
                padding(12f)
            }
            // Each pair maps the stored subject key to its displayed label. The list order sets
            // the order of the cells in the wrapping row.
            listOf("math" to "数学", "english" to "英语", "chinese" to "语文", "other" to "其他")
                .forEach { choice ->
                    View {
                        buildSubjectChoice(
                            choice.second,
                            scan,
                            choice.first,
                            documentKey,
                            this,
                        )
                    }
                }
        }
    }

    // The link to the original pages is shown only when there is at least one page.
    if (pages.isNotEmpty()) {
        panel.parentGroupedLink(
            "查看拍摄原稿",
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAFRklEQVR4nO2cgW0bRxBFZyvQqQK5BHUQpgIrFZipgFIFojqgKsipArOD0BVELbgCHSvYvAEj4Mw9cnYnd+TK5gM+fgDPzv8ayJAUGw5y4SiXAxlcDmTgPlCMcSYiv6GZiNyiBp2KDrUhhAd8UooPxGEa7C90h86NHulPfDICyobj3GJf0Seph0mPFFAWHKfB/kGfpD4mO1JAWXCgr9gdqpVJjhSQCceZicjfqHZGP1JAJhxoKSKPaJ8tukdrinX4qJAbsVJGPVJAJvTcyO5L+j5/UGaNTwK5ERviBX1BhxjtSAGZ0PMNa9APUCLrvRdyI5ZAbOCXWjnBkQIyoUzEEiiQ9d4LsUdz+eVWJj5SQCYUiVgC4VnvvRBr5jLSyoRHCsiEEhFLIDjrvRdis3IZa2WiIwVkQoGIJRCa9d4Lsdm5jLYywZECMiE8YgkEZr33QmxRLuOtjHykgEwIjlgCYVnvvRBbnMuTVkY8UkAmhEYsgaCs916I7bAr9APEHs3lXSsjHSkgEwIjlkBI1nsvxG7E+Q0qb1s5fqRndtzjR8n6AAmLWAIBWe+9EDuTCX9Ipr7Z3xxQKBqxBPZnvf8/EL3GPqPRob7Z3xxQKHnOAzXYK7pBo0J9s785oFAyYgnsH3zPeIM9orkM/JD7Hx1qWfGAH4V9t9ga3aDRIHuwfx9zQKFgxBLYP/ie8RW2QDlkfTVhZ4O1MuJvN3IH+/cxBxTKlR7oDdMPKIesrybvsHsmuz9qmsnuj5uukAtyB/v3MQcUSpUeqMNyi29Z0+CTQZ+i/n3MAYX9RQGMr7AFyuEphLCUCaFPUf8+5oDC/uIAnuiR5nL4M2mLVqxYysTQpbj/O+aAwn53QA1Q393fHFDY7w6oAeq7+5sDCvvdATVAfXd/c0BhvzugBqjv7m8OKOx3B9QA9d39zQGF/e6AGqC+u785oLDfHVAD1Hf3NwcU9rsDaoD67v7mgMJ+d0ANUN/d3xxQ2N9hyZdr9me9Pyd0b7A3tM/Bbyz7ZH2AhGzE+Tfezw3d57L7hxD2+RZCmIlB7oGWsvvpfJ8OzWUXpv9dFfT+gq1Qg/Z5Cke+uXwn90AzmfBvvJ+J30MIGzHIOpDCkdbYZ/Qz8BJCmEsGJQdqsFd0gz4y39EtB+pwk4Cy4Ui32Bp91CN9R3cc5xXPIqAiOFKDtfLxfru9oHuO0+HZBOSCQ81k97fdZ8KnLLpCNaH/G+QVbQRxmI04cB/oV+FyIIPLgQz+BQIal2cb0fTjAAAAAElFTkSuQmCC",
        ) { renderIfCurrent(this, documentKey) { showOriginal() } }
    }

    // Adding pages is offered only while canAddPages is true. Its explanatory note is rendered
    // with it.
    if (canAddPages) {
        panel.parentGroupedLink(
            "继续拍下一部分",
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAFo0lEQVR4nO2aj1HbShDGdytAqSCmgjgVPLmCmAoid0AqeKaC0AFyBfhVgKngmQpwKkBUoPwOmRvLOnvRP2Yw+s18891Mbvd2N5ZkK1EZOMowIINhQAbDgAyGARkMAzIYBmQwDMhgGJDBuw0oz/MxdoOct2GNZqrqvHfeZUDb4dyhCHVBhib6DkPqfUAMJ8IekfMuydC5qjrvjV4HtB3OHRqjPlijifY4pL4HdIMl0i8pA5rhvaCoFxjOXET+Re/BlarOpQd6GRDDSaR4Yh3iSms2RM65HB/4TFVT6ZjOB0QjY+wORSjEQlUTaQC5UxH5iUJkaKIdP9k6HRANRNgjch7iAcU0keG12eZful+k4AV+lEpFBbB9QGeuVBtRlhEd8UooPxGEa7C90h86NHulPfDICyobj3GJf0Seph0mPFFAWHKfB/kGfpD4mO1JAWXCgr9gdqpVJjhSQCceZicjfqHZGP1JAJhxoKSKPaJ8tukdrinX4qJAbsVJGPVJAJvTcyO5L+j5/UGaNTwK5ERviBX1BhxjtSAGZ0PMNa9APUCLrvRdyI5ZAbOCXWjnBkQIyoUzEEiiQ9d4LsUdz+eVWJj5SQCYUiVgC4VnvvRBr5jLSyoRHCsiEEhFLIDjrvRdis3IZa2WiIwVkQoGIJRCa9d4Lsdm5jLYywZECMiE8YgkEZr33QmxRLuOtjHykgEwIjlgCYVnvvRBbnMuTVkY8UkAmhEYsgaCs916I7bAr9APEHs3lXSsjHSkgEwIjlkBI1nsvxG7E+Q0qb1s5fqRndtzjR8n6AAmLWAIBWe+9EDuTCX9Ipr7Z3xxQKBqxBPZnvf8/EL3GPqPRob7Z3xxQKHnOAzXYK7pBo0J9s785oFAyYgnsH3zPeIM9orkM/JD7Hx1qWfGAH4V9t9ga3aDRIHuwfx9zQKFgxBLYP/ie8RW2QDlkfTVhZ4O1MuJvN3IH+/cxBxTKlR7oDdMPKIesrybvsHsmuz9qmsnuj5uukAtyB/v3MQcUSpUeqMNyi29Z0+CTQZ+i/n3MAYX9RQGMr7AFyuEphLCUCaFPUf8+5oDC/uIAnuiR5nL4M2mLVqxYysTQpbj/O+aAwn53QA1Q393fHFDY7w6oAeq7+5sDCvvdATVAfXd/c0BhvzugBqjv7m8OKOx3B9QA9d39zQGF/e6AGqC+u785oLDfHVAD1Hf3NwcU9rsDaoD67v7mgMJ+d0ANUN/d3xxQ2N9hyZdr9me9Pyd0b7A3tM/Bbyz7ZH2AhGzE+Tfezw3d57L7hxD2+RZCmIlB7oGWsvvpfJ8OzWUXpv9dFfT+gq1Qg/Z5Cke+uXwn90AzmfBvvJ+J30MIGzHIOpDCkdbYZ/Qz8BJCmEsGJQdqsFd0gz4y39EtB+pwk4Cy4Ui32Bp91CN9R3cc5xXPIqAiOFKDtfLxfru9oHuO0+HZBOSCQ81k97fdZ8KnLLpCNaH/G+QVbQRxmI04cB/oV+FyIIPLgQz+BQIal2cb0fTjAAAAAElFTkSuQmCC",
        ) { renderIfCurrent(this, documentKey) { addPages() } }
        panel.View {
            attr {
                paddingLeft(16f)
                paddingRight(16f)
                paddingBottom(6f)
            }
            // This note tells the user that at most 5 pages are recognised at once. It also warns
            // that re-shooting redoes the import and drops edits made on this page.
            parentCopy(
                "一次最多识别 5 页；后面的页可以接着拍，合进这一课。补拍后会重新整理，这一页上的修改不保留。",
                12f,
            )
        }
    }
}

private fun LearningDocumentImport.buildSubjectChoice(
    label: String,
    scan: JSONObject,
    subject: String,
    documentKey: String,
    view: DivView,
) {
    // flex(1f) gives every choice an equal share of the row. minWidth(64f) makes the row wrap once
    // a share would fall below 64.
    view.attr {
        flex(1f)
        minWidth(64f)
    }
    // A choice is drawn as selected only when the scan's "subject" string exactly equals this
    // choice's key.
    view.parentAction(label, editable, scan.optString("subject") == subject) {
        // Tapping a choice writes its key, not its label, into the "subject" field of the current
        // scan.
        renderIfCurrent(this, documentKey) { field(identity, "subject", subject) }
    }
}

/**
 * The size value is passed through unchanged to every question row.
 */
private fun LearningDocumentImport.buildAnswerDisclosure(
    documentKey: String,
    items: List<JSONObject>,
    size: Float,
    panel: ViewContainer<*, *>,
) {
    panel.scanPreviewDisclosure(
        this,
        "look",
        "答案不对可以换一个或改，不想要就移出",
        documentKey,
    ) {
        items.forEach { item ->
            val question = item.optJSONObject("question") ?: return@forEach
            val questionId = question.optString("id")
            // An item counts as included unless it explicitly carries "included": false.
            val included = item.optBoolean("included", true)
            View {
                // The row receives two receivers: this@buildAnswerDisclosure is the import object,
                // and the trailing this is the row's own View container.
                renderOriginalScanPreviewItem(
                    item,
                    included,
                    this@buildAnswerDisclosure,
                    size,
                    question,
                    questionId,
                    documentKey,
                    this,
                )
            }
        }
    }
}

/*
 * Builds the Kuikly views that let a parent review a scanned learning-document import: a cropped
 * band of the page image for a question, a link back to the source page, import notices with
 * retake or add-page actions, answer text with its origin label, and collapsible preview sections.
 * Rows, pages and notices are JSONObjects read with opt getters, and a helper draws nothing when
 * the data it needs is absent or invalid. Expansion state and the add, retake and extend flags
 * come from the LearningDocumentImport passed in. The helpers only read it, and call its actions
 * from click handlers.
 */
// Shows the slice of the scanned page that holds the row's area, with a little padding above and below.
internal fun ViewContainer<*, *>.importPageBand(importer: LearningDocumentImport, row: JSONObject, pageWidth: Float) {
    // An unknown page number makes pageFor return null, and then no band is drawn at all.
    val page = importer.pageFor(row.optInt("page")) ?: return
    val area = row.optJSONObject("area") ?: return
    val topFraction = area.optDouble("top")
    val bottomFraction = area.optDouble("bottom")
    // The area is given as fractions of the page height, so both ends must lie in 0..1 with top
    // strictly above bottom. A zero or negative width would give a degenerate image.
    if (topFraction !in 0.0..1.0 || bottomFraction !in 0.0..1.0 || topFraction >= bottomFraction || pageWidth <= 0) return
    val originalWidth = page.optInt("width")
    val originalHeight = page.optInt("height")
    if (originalWidth <= 0 || originalHeight <= 0) return
    // The image is scaled to pageWidth with its aspect ratio kept. For example, a 1000×1500 page
    // shown 300 wide is 450 tall.
    val renderedHeight = pageWidth * originalHeight / originalWidth
    // The padding is 4% of the page height on each side, clamped to the page edges. Area 0.30–0.50
    // becomes 0.26–0.54, which is 117 to 243 on a 450-tall page.
    val cropPadding = 0.04
    val paddedTop = (topFraction - cropPadding).coerceAtLeast(0.0)
    val paddedBottom = (bottomFraction + cropPadding).coerceAtMost(1.0)
    val top = (renderedHeight * paddedTop).toFloat()
    val bottom = (renderedHeight * paddedBottom).toFloat()

    View {
        attr {
            width(pageWidth)
            // In that example the window is 126 tall. The floor of 1 keeps a band that rounds to
            // nothing from collapsing.
            height((bottom - top).coerceAtLeast(1f))
            marginTop(8f)
            marginBottom(8f)
            borderRadius(10f)
            // Clipping hides every part of the full-size image that falls outside the band window.
            overflow(true)
            backgroundColor(Color.WHITE)
        }
        Image {
            attr {
                positionAbsolute()
                left(0f)
                // Shifting the image up by the band's top aligns the padded band with the top of
                // the window.
                top(-top)
                // The image is sized to exactly the scaled page, so contain-fit adds no
                // letterboxing and the top offset stays accurate.
                size(pageWidth, renderedHeight)
                resizeContain()
                src(page.optString("source"))
                accessibility("原稿中这道题的位置")
            }
        }
    }
}

internal fun ViewContainer<*, *>.pageLink(importer: LearningDocumentImport, row: JSONObject, action: () -> Unit) {
    val page = row.optInt("page")
    // A missing area text becomes empty, and empty text is then never shown as plain copy.
    val text = row.importAreaText().orEmpty()
    val entry = importer.pageFor(page)
    // A known page gets a tappable link that runs action. Otherwise only the area text is shown,
    // and if that is also empty nothing is drawn.
    if (entry != null) {
        parentGroupedLink(
            "查看第 $page 页原稿",
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAFRklEQVR4nO2cgW0bRxBFZyvQqQK5BHUQpgIrFZipgFIFojqgKsipArOD0BVELbgCHSvYvAEj4Mw9cnYnd+TK5gM+fgDPzv8ayJAUGw5y4SiXAxlcDmTgPlCMcSYiv6GZiNyiBp2KDrUhhAd8UooPxGEa7C90h86NHulPfDICyobj3GJf0Seph0mPFFAWHKfB/kGfpD4mO1JAWXCgr9gdqpVJjhSQCceZicjfqHZGP1JAJhxoKSKPaJ8tukdrinX4qJAbsVJGPVJAJvTcyO5L+j5/UGaNTwK5ERviBX1BhxjtSAGZ0PMNa9APUCLrvRdyI5ZAbOCXWjnBkQIyoUzEEiiQ9d4LsUdz+eVWJj5SQCYUiVgC4VnvvRBr5jLSyoRHCsiEEhFLIDjrvRdis3IZa2WiIwVkQoGIJRCa9d4Lsdm5jLYywZECMiE8YgkEZr33QmxRLuOtjHykgEwIjlgCYVnvvRBbnMuTVkY8UkAmhEYsgaCs916I7bAr9APEHs3lXSsjHSkgEwIjlkBI1nsvxG7E+Q0qb1s5fqRndtzjR8n6AAmLWAIBWe+9ELuU4R9xOjQXkW/hyI84vG/l8JE63l7jR8n6AAmKWAIBWe+9EDuTCX9Ipr7Z3xxQKBqxBPZnvf8/EL3GPqPRob7Z3xxQKHnOAzXYK7pBo0J9s785oFAyYgnsH3zPeIM9orkM/JD7Hx1qWfGAH4V9t9ga3aDRIHuwfx9zQKFgxBLYP/ie8RW2QDlkfTVhZ4O1MuJvN3IH+/cxBxTKlR7oDdMPKIesrybvsHsmuz9qmsnuj5uukAtyB/v3MQcUSpUeqMNyi29Z0+CTQZ+i/n3MAYX9RQGMr7AFyuEphLCUCaFPUf8+5oDC/uIAnuiR5nL4M2mLVqxYysTQpbj/O+aAwn53QA1Q393fHFDY7w6oAeq7+5sDCvvdATVAfXd/c0BhvzugBqjv7m8OKOx3B9QA9d39zQGF/UUBjDfYI5rL9N9Rd6ilygM+CH0ilsCbwf59zAGF/UUBjK+wBTolz9S5xxPoU9S/jzmgsL8ogPE3rEGnpKPONZ5An6L+fcwBhf1FAYx32BU6JVvqNHgCfYr69zEHFPYXBTC+whbolDyFAz9u0Keofx9zQGF/cQBP9Ehzmf4zaYtWVFnKAehS3P8dc0BhvzugBqjv7m8OKOx3B9QA9d39zQGF/e6AGqC+u785oLDfHVAD1Hf3NwcU9rsDaoD67v7mgMJ+d0ANUN/d3xxQ2N9hyZdr9me9Pyd0b7A3tM/Bbyz7ZH2AhGzE+Tfezw3d57L7hxD2+RZCmIlB7oGWsvvpfJ8OzWUXpv9dFfT+gq1Qg/Z5Cke+uXwn90AzmfBvvJ+J30MIGzHIOpDCkdbYZ/Qz8BJCmEsGJQdqsFd0gz4y39EtB+pwk4Cy4Ui32Bp91CN9R3cc5xXPIqAiOFKDtfLxfru9oHuO0+HZBOSCQ81k97fdZ8KnLLpCNaH/G+QVbQRxmI04cB/oV+FyIIPLgQz+BQIal2cb0fTjAAAAAElFTkSuQmCC",
            text,
        ) { action() }
    } else if (text.isNotEmpty()) parentCopy(text, 13f)
}

private fun ViewContainer<*, *>.renderImportNotices(
    importer: LearningDocumentImport,
    notices: List<JSONObject>,
    panel: Boolean = true,
) {
    // Notices with a blank message are dropped together with their retake or gap action.
    val validNotices = notices.filter { !it.optString("message").isBlank() }
    // Nothing is drawn when no notice remains and the add-pages footer would not appear. Outside
    // panel mode the footer never appears, so only notices count there.
    if (validNotices.isEmpty() && (!panel || !importer.canAddPages)) return
    // The content is kept as a lambda so the same views can go either into a panel or straight
    // into this container.
    val body: ViewContainer<*, *>.() -> Unit = {
        View {
            attr {
                if (panel) padding(16f) else Unit
            }
            for (notice in validNotices) {
                parentCopy(notice.optString("message"), 14f, Design.coral)
                // A retake page takes priority. A notice that names a page never also shows the
                // gap action, even if its kind is "gap".
                val page = importer.noticeRetakePage(notice)
                if (page != null) {
                    // Retaking is gated by canExtend, while the gap and footer actions depend on
                    // canAddPages.
                    parentAction(
                        "重拍第 $page 页",
                        importer.canExtend,
                    ) { importer.retakePage(page) }
                } else if (notice.optString("kind") == "gap") {
                    parentAction(
                        "补拍漏掉的页",
                        importer.canAddPages,
                    ) { importer.addPages() }
                }
            }
            // The footer appears only in panel mode. Its note warns that adding pages re-sorts the
            // lesson and drops edits made on this page.
            if (panel && importer.canAddPages) {
                parentAction("继续拍下一部分") { importer.addPages() }
                parentCopy(
                    "一次最多识别 5 页；后面的页可以接着拍，合进这一课。补拍后会重新整理，这一页上的修改不保留。",
                    12f,
                )
            }
        }
    }
    if (panel) parentPanel {
        body()
    } else {
        this.body()
    }
}

/**
 * Any missing or unrecognised answerOrigin falls through to the "answer to be filled" label.
 */
internal fun answerSource(entry: JSONObject): String = when (entry.optString("answerOrigin")) {
    "parent" -> "家长填写"
    "printed" -> "印刷答案"
    "inferred" -> "AI 解答"
    else -> "待填写答案"
}

/**
 * Text questions join their accepted texts with a full-width slash. Choice questions join option
 * IDs with "、" and label each ID with its option text when a match exists. For example, IDs A and
 * C, where only A has text "3", give "A．3、C". A null answer gives an empty string.
 */
internal fun importAnswerText(question: JSONObject, answer: JSONObject?): String = if (question.optString("type") == "text") {
    answer?.strings("acceptedTexts")?.joinToString("／").orEmpty()
} else {
    answer?.strings("optionIDs")?.joinToString("、") { id ->
        val option = question.objects("options").firstOrNull { it.optString("id") == id }
        if (option == null) id else "$id．${option.optString("text")}"
    }.orEmpty()
}

internal fun ViewContainer<*, *>.scanPreviewDisclosure(
    importer: LearningDocumentImport,
    section: String,
    title: String,
    documentKey: String,
    content: ViewContainer<*, *>.() -> Unit,
) {
    // The content lambda runs only while importer reports this section as expanded. Clicking the
    // header asks importer to toggle it, passing documentKey along.
    val expanded = importer.previewExpanded(section)
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            minHeight(48f)
            padding(16f)
            // The spoken label carries both the title and the expanded or collapsed state, since
            // the plus/minus icon alone is visual.
            accessibility("$title，${if (expanded) "已展开" else "已折叠"}")
            accessibilityRole(AccessibilityRole.BUTTON)
        }
        Text {
            attr {
                text(title)
                flex(1f)
                fontSize(16f)
                color(Design.parentInk)
            }
        }
        symbol(if (expanded) parentMinusIcon else parentPlusIcon, 14f, Design.parentSoft)
        event {
            click { importer.togglePreviewSection(section, documentKey) }
        }
    }
    if (expanded) content()
}

/**
 * This icon marks a collapsed section header, and parentMinusIcon marks an expanded one.
 */
private val parentPlusIcon = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg=="

private val parentMinusIcon = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACK0lEQVR4nO3YwXHUQBCF4X4RYDIgM4YIDBFgMjARzExoRIAzMK9rL0B59q0lzWgP76vq6otXav1HI+wqBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgYVeg19fXB67vnBIXDcA37lPMuGdvoGeuR87f8qgv3MvxnspV4l8/ec9X7k3A2YwH/eZ64PxveSTe8lac9MJbPnJvAs5mPOqF6wPnLcsi8Y5RnPQLwKfYCJzNeNgz1yNnZHok3nAtTvoB4Ck2AmcXHtgi4jNnZFokvrtylRjrAErsAM5uPLTF4kh8Z+UqMdaxM04C5xA8uMWiSHxX5Sox1nFAnATOYXh4i8mR+I7KVWKs46A4CZxD8QNaTIrEZ1euEmMdB8ZJ4ByOH9Li4Eh8ZuUqMdZxcJwEzhT8oBYHReKzKleJsY4JcRI40/DDWuyMxGdUrhJjHZPiJHCm4ge22BiJv61cJcY6JsZJ4EzHD23xzkj8TeUqMdYxOU4CZwl+cIsbI/FvK1eJsY4FcRI4y/DDW4hIcVFirGNRnLQ0ULoh0jUdC+Ok5YHSxkgdi+OkUwKld0bqOCFOOi1QujFSx0lx0qmBkojUcWKcdHqgNIjUcXKcdBeBEiPlv29LXDwzzlPcgbsJdK8cSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYGEP3T7yUmzxGZpAAAAAElFTkSuQmCC"

/*
 * Renders the bottom action bars of the parent-side document import flow: a save bar that builds a
 * course from scanned originals, and a bar that starts, reruns or discards page recognition. Both
 * read state from m.parentLibrary.importing. Both draw nothing unless m.parent.page matches their
 * page name. Click handlers first check that the import captured at render time is still current,
 * then call save, recognize or discardDraft. Two private helpers add a link to view the originals
 * and a small section caption.
 */
/**
 * The guards run once, outside vbind, and require the "importDocument" page, an originals-only
 * import and a loaded document. Inside vbind the bar is rebuilt whenever inputVersion changes,
 * which recomputes the question count and the hint from the current document.
 */
internal fun ViewContainer<*, *>.renderOriginalScanSaveBar(m: LearningController, inputVersion: () -> Int) {
    val importing = m.parentLibrary.importing
    if (m.parent.page != "importDocument" || !importing.originalsOnly || importing.document == null) return
    // Captured once so the save click can tell whether another document has been loaded since this
    // bar was built.
    val documentIdentity = importing.documentIdentity
    vbind(inputVersion) {
        View {
            attr {
                width(parentDetailBodyWidth(pager.pageData.pageViewWidth))
                alignSelfCenter()
                paddingBottom(12f)
                backgroundColor(Design.parentPaper)
            }
            val document = importing.document
            // A question without an "included" flag counts as included because the default is
            // true, and a null document yields an empty list. For example, three questions with
            // one marked included=false give the label "建课（2 题）".
            val questions = document?.objects("questions").orEmpty().filter { it.optBoolean("included", true) }
            // Counts included questions with a non-blank reviewReason; it only feeds the advisory
            // hint below.
            val think = questions.count { it.optString("reviewReason").isNotBlank() }
            parentAction(
                if (questions.isEmpty()) "建课" else "建课（${questions.size} 题）",
                enabled = importing.canSave,
                primary = true
            ) {
                // Save only while the same document is still loaded.
                if (importing.documentIdentity == documentIdentity) importing.save()
            }
            // Hint priority: the first incomplete question's label comes first. Otherwise a blank
            // title is flagged when there are questions. Otherwise the review and omitted counts
            // are joined with "；", and nothing appears if both are zero.
            importing.firstIncompleteLabel?.let {
                parentCopy("第 $it 题还缺答案或解析，补上或移出后才能建课", 13f, Design.coral)
            } ?: run {
                val title = document?.optString("title")
                if (title.isNullOrBlank() && questions.isNotEmpty()) parentCopy("请填写课程名称", 13f, Design.coral)
                else if (questions.isNotEmpty()) listOfNotNull(
                    if (think > 0) "其中 $think 题建议看一眼" else null,
                    if (importing.omitted > 0) "另有 ${importing.omitted} 题不进挑战，原题留在课程资料里" else null
                ).takeIf { it.isNotEmpty() }?.let { parentCopy(it.joinToString("；"), 13f) }
            }
        }
    }
}

/**
 * Shown only on "parentImport", and only when pages exist or a retry is pending. With zero pages
 * during a retry, the button turns into a discard-draft action.
 */
internal fun ViewContainer<*, *>.renderImportRecognitionBar(m: LearningController) {
    if (m.parent.page != "parentImport") return
    val importing = m.parentLibrary.importing
    val count = importing.pages.size
    if (count == 0 && !importing.retrying) return
    // For example, count=3 and retrying=false give "开始识别 3 页"; count=0 gives "取消这份草稿" whatever
    // retrying is.
    val clear = count == 0
    val title = if (clear) "取消这份草稿" else if (importing.retrying) "重新识别 $count 页" else "开始识别 $count 页"
    // Snapshots taken at render time. The click re-checks surfaceCurrent(identity) and the live
    // editable flag, so a stale bar does nothing.
    val identity = importing.identity
    val editable = importing.editable
    val inset = m.parentContentViewport(pager.pageData.pageViewWidth)
    View {
        attr {
            // Width is the content viewport minus 40, clamped to 1..600. A 700 viewport gives 600,
            // and a 30 viewport gives 1.
            width((inset - 40f).coerceIn(1f, 600f))
            alignSelfCenter()
            paddingTop(10f)
            paddingBottom(8f)
            backgroundColor(Design.parentPaper)
        }
        View {
            attr {
                minHeight(54f)
                borderRadius(16f)
                backgroundColor(Design.parentDeep)
                paddingLeft(12f)
                paddingRight(12f)
                flexDirectionRow()
                allCenter()
                // When not editable, touches are off, the button dims to 0.45 opacity and the
                // accessibility label gains "，不可用".
                touchEnable(editable)
                opacity(if (editable) 1f else 0.45f)
                accessibility(if (editable) title else "$title，不可用")
                accessibilityRole(AccessibilityRole.BUTTON)
            }
            // The icon is picked by clear, drawn at size 17 in white.
            symbol(
                if (clear) "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEpElEQVR4nO2b0XEaWRBF+0VgHIFHGTiD1UZgbQTLRiA7Ag0Z4AgWRbByBCtn4AyMIzCKAJ8uUFWXZgDf5j3JsjhVXa2Pe9/taQYxH1DsxF5OCzrAaUEHeLQFrdfrzsz+pt5uqzONpZl92dZ1KWVpj0ChmsNyrmi91aVnSTN6UwrVDBYzof1HnVsbbs3sLxa1ojeh9YL+p51bW25Z0J/0JhSqCSynN7Mr6jGYlVJ6a0CTBbGczsy+Uo/JWWnwj7vVgnrbffdcU716MZzZGT7bfBKOMSsN7qJCVYeLuaG9ox5yXUqZ2hFw9sLGl/SJsy/oVWm1oK+0zoacFfHOeQhndzb+9l1y9hm9KoWqDhexpg3gAqrkcXzT8yPVD3SYv+kFcHzT8yPVD3SYv+kFcHzT8yM7D2SGCe2KmpqZ//07sqIW7PUDfZR9C5rTLqmXwEeW9J4+YN+CvtMm1EtgxYJe0wfsW9CK9op6CdyxoAl9wL4FzWmX1EtgVnY8he9ckLNd0tR+3zvpjprvWo6zd0FjsLQ1bQAh8lktYcwqc0pih9wqwa1hzCpzSmKH3CrBrWHMKnNKYofcKsGtYcwqc0pih9wqwa1hzCpzSmKH3CrBrWHMKnNKYofcdDDWCe2KmtqGBbYP9FFUfQTvmjYA/8E5I5LYITcdjHVOu6QiH7G+pw9Q9RG86TkjktghNx2M9TttQkVWWF/TB6j6CN70nBFJ7JCbDsYqeZFL+gjWtDciiR1y08FYJS9ySR/BmvZGJLFDbjoYq+RFLukjWNPeiCR2yE0HY5W8yCV9BGvaG5HEDrnpYKySF7mkj2BNeyOS2CE3HYxV8iKX9BGsaW9EEjvkpoOxSl7kkj6CNe2NSGKH3HQwVsmLXNJHsKa9EUnskJsOxip5kUv6CNa0NyKJHXLTwVglL3JJH8Ga9kYksUNuOhir5EUu6SNY096IJHbITQdjlbzIJX0Ea9obkcQOuelgrJIXuaSPYE17I5LYITcdjFXyIpf0Eaxpb0QSO+Smg7FKXuSSPoI17Y1IYofcdDBWyYtc0kewpr0RSeyQmw7GKnmRS/oI1rQ3IokdctPBWCUvckkfwZr2RiSxQ246GOuK9oqK3GGd0Aeo+gje9JwRSeyQmw7GOqddUpFZ2fH9HFUfwZueMyKJHXKPCsbuFz21DXNsve1B1d+D76g575HEDrlVglvDmFXmlMQOuVWCW8OYVeaUxA65VYJbw5hV5pTEDrlVglvDmFXmlMQOuVWCW8OYVeaUxA65VYJbw5hV5pTEDrlLM3tDPeSsHPljuVowY2fjP7r7VkrpTKBQEoTf0N5RD1kQ/g/9yWHGf2lTG/KJGS/oP02hJAjvbfOdnTEWtnnSXdoTwGydbWab2jiz8pMPmvdkFtTZ+O37HDgr4osnL8hhSb1tXqnnxKyId4+TWpDDkm7N7A/qOfC5lHJuCY5Z0IR2Q/3qS/pMXbCgFV2mUEfBonr7dd9us5J4W0WOXpDDkjrbfHK83dYb6in4Rn3Z1oLlLO1ICnViD6cFHeC0oAP8AOJsvmfBxJaTAAAAAElFTkSuQmCC"
                else "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAFRklEQVR4nO2cgW0bRxBFZyvQqQK5BHUQpgIrFZipgFIFojqgKsipArOD0BVELbgCHSvYvAEj4Mw9cnYnd+TK5gM+fgDPzv8ayJAUGw5y4SiXAxlcDmTgPlCMcSYiv6GZiNyiBp2KDrUhhAd8UooPxGEa7C90h86NHulPfDICyobj3GJf0Seph0mPFFAWHKfB/kGfpD4mO1JAWXCgr9gdqpVJjhSQCceZicjfqHZGP1JAJhxoKSKPaJ8tukdrinX4qJAbsVJGPVJAJvTcyO5L+j5/UGaNTwK5ERviBX1BhxjtSAGZ0PMNa9APUCLrvRdyI5ZAbOCXWjnBkQIyoUzEEiiQ9d4LsUdz+eVWJj5SQCYUiVgC4VnvvRBr5jLSyoRHCsiEEhFLIDjrvRdis3IZa2WiIwVkQoGIJRCa9d4Lsdm5jLYywZECMiE8YgkEZr33QmxRLuOtjHykgEwIjlgCYVnvvRBbnMuTVkY8UkAmhEYsgaCs916I7bAr9APEHs3lXSsjHSkgEwIjlkBI1nsvxG7E+Q0qb1s5fqRndtzjR8n6AAmLWAIBWe+9EDuTCX9Ipr7Z3xxQKBqxBPZnvf8/EL3GPqPRob7Z3xxQKHnOAzXYK7pBo0J9s785oFAyYgnsH3zPeIM9orkM/JD7Hx1qWfGAH4V9t9ga3aDRIHuwfx9zQKFgxBLYP/ie8RW2QDlkfTVhZ4O1MuJvN3IH+/cxBxTKlR7oDdMPKIesrybvsHsmuz9qmsnuj5uukAtyB/v3MQcUSpUeqMNyi29Z0+CTQZ+i/n3MAYX9RQGMr7AFyuEphLCUCaFPUf8+5oDC/uIAnuiR5nL4M2mLVqxYysTQpbj/O+aAwn53QA1Q393fHFDY7w6oAeq7+5sDCvvdATVAfXd/c0BhvzugBqjv7m8OKOx3B9QA9d39zQGF/e6AGqC+u785oLC/KIDxBntEc8n/jtpLh1qqPOCD0CdiCbwZ7N/HHFDYXxTA+ApboFPyTJ17PIE+Rf37mAMK+4sCGH/DGnRKOupc4wn0KerfxxxQ2F8UwHiHXaFTsqVOgyfQp6h/H3NAYX9RAOMrbIFOyVM48GMLfYr69zEHFPYXB/BEjzSX6T+TtmhFlaUcgC7F/d8xBxT2uwNqgPru/uaAwn53QA1Q393fHFDY7w6oAeq7+5sDCvvdATVAfXd/c0BhvzugBqjv7m8OKOx3B9QA9d39zQGF/R2WfLlmf9b7c0L3Bn3xnb5xWwmScehpAAAAAElFTkSuQmCC",
                17f,
                Color.WHITE
            )
            Text { attr { text(title); fontSize(16f); fontWeightBold(); color(Color.WHITE); marginLeft(8f) } }
            event {
                click { if (importing.surfaceCurrent(identity) && importing.editable) if (clear) importing.discardDraft() else importing.recognize() }
            }
        }
    }
}

/**
 * Shown only when the import has pages, and disabled while working or selecting. A pageID opens
 * that page's original, otherwise the default original view opens. The label mentions recognized
 * words only when there are any.
 */
private fun ViewContainer<*, *>.originalLink(importing: LearningDocumentImport, pageID: String? = null) {
    if (importing.pages.isNotEmpty()) parentAction(
        if (importing.recognizedWords.isEmpty()) "查看原稿" else "查看原稿与识别词条",
        enabled = !importing.working && !importing.selecting
    ) { if (pageID != null) importing.showOriginal(pageID) else importing.showOriginal() }
}

/**
 * Muted 13-size caption with top and bottom spacing, used to head a section of the import screen.
 */
private fun ViewContainer<*, *>.importCaption(title: String) {
    Text { attr { text(title); fontSize(13f); color(Design.parentSoft); marginTop(16f); marginBottom(8f); marginLeft(4f) } }
}

/*
 * Builds private Kuikly view helpers for a parent-facing import screen: text fields, toggle rows,
 * tappable entry rows, and the review and save controls for a LearningDocumentImport. Each helper
 * is an extension on ViewContainer, so callers place it inside their own layout block. The review
 * controls read the request's saved, originalsOnly, document and reviewed state to pick a layout,
 * and rebuild request-dependent parts inside vbind blocks keyed on the inputVersion callback.
 * Edits and taps go back only through callbacks or request methods such as save, finish and
 * confirmReviewed.
 */
/**
 * The label also serves as placeholder and accessibility text. Multiline selects a 128-point
 * TextArea; otherwise a 44-point single-line Input with a Done return key is used. Each text
 * change goes straight to change, so the caller owns the text and must pass it back in as value.
 */
private fun ViewContainer<*, *>.importField(
    label: String,
    value: String,
    enabled: Boolean,
    multiline: Boolean = false,
    change: (String) -> Unit
): Unit = View {
    attr {
        padding(16f)
    }
    parentCopy(label, 13f)
    if (multiline) TextArea {
        attr {
            text(value)
            placeholder(label)
            fontSize(17f)
            color(Design.parentInk)
            height(128f)
            editable(enabled)
            accessibility(label)
        }
        event { textDidChange { change(it.text) } }
    } else Input {
        attr {
            text(value)
            placeholder(label)
            fontSize(17f)
            color(Design.parentInk)
            height(44f)
            editable(enabled)
            returnKeyTypeDone()
            accessibility(label)
        }
        event { textDidChange { change(it.text) } }
    }
}

/**
 * Chooses one of three layouts in this order: saved, originals only, then full review. Each
 * earlier branch returns, so only one layout is ever built.
 */
private fun ViewContainer<*, *>.importReviewControls(
    request: LearningDocumentImport,
    inputVersion: () -> Int
): Unit {
    if (request.saved) {
        parentCopy("已保存课程", 17f, Design.parent, true)
        // The finish button appears only for a saved request without a document.
        if (request.document == null) {
            parentAction("完成", request.canFinish, true) { request.finish() }
        }
        return
    }

    if (request.originalsOnly) {
        // Rebuilds whenever inputVersion changes, so the word count and canSave stay current. For
        // example, 12 ready words gives the title "保存 12 个词".
        vbind({ inputVersion() }) {
            val title = if (request.document == null) {
                "保存 ${request.readyWords.size} 个词"
            } else {
                "建课"
            }
            parentAction(title, request.canSave, true) { request.save() }
        }
        return
    }

    // Counts questions whose included flag is true, and treats a missing flag as included. Without
    // a document the count is 0 and the summary uses the word-list sentence instead.
    val included = request.document?.objects("questions")?.count { it.optBoolean("included", true) }
        ?: 0
    val summary = request.document?.let {
        "已整体核对本次题目和答案，保存 $included 题及 ${it.objects("practiceQuestions").size} 道同类练习；" +
            "另有 ${request.omitted} 题未纳入"
    } ?: "我已核对全部单词和释义"
    // The switch state and the save button are rebuilt together whenever inputVersion changes.
    vbind({ inputVersion() }) {
        parentPanel {
            View {
                attr {
                    padding(16f)
                    flexDirectionRow()
                    alignItemsCenter()
                    accessibility(summary)
                }
                Text {
                    attr {
                        text(summary)
                        fontSize(15f)
                        color(Design.parentInk)
                        flex(1f)
                        marginRight(12f)
                    }
                }
                // The switch only mirrors the state; the whole row handles the tap.
                Switch {
                    attr {
                        isOn(request.reviewed)
                        touchEnable(false)
                        onColor(Design.parent)
                    }
                }
                // Each tap passes the inverse of the current reviewed flag to confirmReviewed.
                event { click { request.confirmReviewed(!request.reviewed) } }
            }
        }
        parentAction(
            when {
                request.appending -> "追加单词"
                request.document == null -> "保存词表"
                else -> "保存为课程"
            },
            request.canRequestSave,
            true,
        ) { request.save() }
    }
    // This note is outside vbind, so it is built once for each call.
    parentCopy(
        if (request.appending) {
            "词条先追加到当前编辑页面，查看全部修改并确认保存后生效。"
        } else {
            "保存后可在课程管理安排学习。本次识别和核对不会创建计分任务或增加积分。"
        },
        13f,
    )
}

/**
 * The switch ignores touch, and the row's click sends the inverted value. The accessibility text
 * joins the label with its selected or unselected state.
 */
private fun ViewContainer<*, *>.importToggle(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    action: (Boolean) -> Unit
): Unit = View {
    attr {
        padding(16f)
        flexDirectionRow()
        alignItemsCenter()
        accessibility("$label，${if (selected) "已选中" else "未选中"}")
    }
    Text {
        attr {
            text(label)
            fontSize(15f)
            color(Design.parentInk)
            flex(1f)
            marginRight(12f)
        }
    }
    Switch {
        attr {
            isOn(selected)
            touchEnable(false)
            onColor(Design.parent)
        }
    }
    // When disabled, taps are dropped and the selection stays as it is.
    event { click { if (enabled) action(!selected) } }
}

/**
 * Passing first as false draws a 1-point divider, inset 16 points from the left, above the row to
 * separate it from the previous entry.
 */
private fun ViewContainer<*, *>.importEntry(
    title: String,
    icon: String,
    first: Boolean = true,
    action: () -> Unit
): Unit {
    if (!first) View {
        attr {
            height(1f)
            marginLeft(16f)
            backgroundColor(Design.parentMintSoft)
        }
    }
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            minHeight(58f)
            padding(16f)
            accessibility(title)
        }
        symbol(icon, 21f, Design.parent)
        Text {
            attr {
                text(title)
                fontSize(17f)
                color(Design.parent)
                marginLeft(12f)
                flex(1f)
            }
        }
        event { click { action() } }
    }
}

/**
 * The import pages, put together from the pieces above. The pages with no piece of their own (a
 * single word, question, practice question, material or supplemental question) draw only the
 * working text and the notice.
 */
fun ViewContainer<*, *>.renderDocumentImport(m: LearningController, inputVersion: () -> Int) {
    val importing = m.parentLibrary.importing
    val surface = importing.identity
    if (importing.working) parentCopy(importing.workingText)
    if (importing.notice.isNotEmpty()) parentCopy(importing.notice, 14f, Design.coral)
    when (m.parent.page) {
        "parentImport" -> {
            if (importing.pages.size < MAX_IMPORT_PAGES) parentPanel {
                listOf("camera" to "拍照", "photos" to "从相册选择", "files" to "导入 PDF 或图片").forEachIndexed { i, (source, title) ->
                    importEntry(title, AppSymbols.parentCourse, i == 0) { importing.pick(source) }
                }
            }
            if (importing.pages.isNotEmpty()) parentPanel {
                importing.pages.forEachIndexed { i, page ->
                    View { buildImportRow(i, "第 ${importing.pageNumber(i)} 页", null, importing, page, surface, this) }
                }
            }
            renderImportNotices(importing, importing.importNotices)
        }
        "importWords" -> {
            parentPanel { renderWordList(importing.words, importing.wordIssues, importing, surface, this) }
            renderImportedWordGeneration(m, importing)
            importReviewControls(importing, inputVersion)
        }
        "importDocuments" -> parentPanel {
            importing.documents.forEachIndexed { i, document ->
                importEntry(document.optString("title"), AppSymbols.parentCourse, i == 0) { openDocumentAction(importing, document) }
            }
        }
        "importDocument" -> importing.document?.let { document ->
            renderOriginalScanPreview(importing, document, parentDetailBodyWidth(pager.pageData.pageViewWidth) - 32f)
            if (!importing.originalsOnly) importReviewControls(importing, inputVersion)
        }
        "importSupplemental" -> renderImportedSupplemental(importing)
        "importOriginal" -> {
            // With recognized words, the original switches between the photo and the words.
            if (importing.recognizedWords.isNotEmpty()) listOf(false to "原稿", true to "识别词条").forEach { (value, title) ->
                parentAction(title, primary = importing.originalShowsRecognition == value) { importing.showRecognition(value) }
            }
            val index = importing.pages.indexOfFirst { it.optString("id") == importing.originalID }
            if (importing.originalShowsRecognition) importing.recognizedWords.forEach {
                parentCopy(it.optString("word") + " · " + it.optString("meaning"), 15f, Design.parentInk)
                parentCopy(it.optString("note"), 13f, Design.coral)
            } else importing.pages.getOrNull(index)?.let { page ->
                if (importing.pages.size > 1) parentAction("第 ${importing.pageNumber(index)} 页") { importing.chooseOriginalPage() }
                // The photo is scaled to the body width with the page's aspect ratio kept.
                val width = parentDetailBodyWidth(pager.pageData.pageViewWidth)
                Image { attr { size(width, width * page.optInt("height") / page.optInt("width")); resizeContain(); src(page.optString("source")); accessibility("第 ${importing.pageNumber(index)} 页原稿") } }
            }
        }
    }
}
