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
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.DivView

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
    view.parentAction(label, editor.editable, selected = item.optString("subject") == subject) {
        // The subject write happens inside renderDocumentImportCurrent, keyed by itemId, rather
        // than being applied directly.
        renderDocumentImportCurrent(editor, itemId) { editor.field(itemId, "subject", subject) }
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
                controlsEditable = editor.editable
            ) { editor.toggleWordGeneration() }
            if (editor.wordGenerationExpanded) {
                parentCopy("可全选已核对的词，补充适合学员的例句和阅读。生成后可修改，确认保存后学员才会看到。", fontSize = 13f)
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
                    importToggle("分别挑战语境与阅读", editor.groupReadingChallenges, enabled = editor.editable) { editor.configureWordGeneration(singleReading = it) }
                }
                // The progress total is the number of visible selected words, not all selected
                // ids.
                if (editor.generating) {
                    parentCopy(
                        "正在准备学习内容 ${editor.generatedWordCount} / ${selectedVisibleWords.size} 个词…",
                        fontSize = 15f,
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
    parentCopy(failure.message, fontSize = 15f, color = Design.coral)
    // Passes back the same failure object that was shown, so the editor can match what the user
    // acknowledged.
    parentAction(failure.button) { editor.acknowledgeGenerationFailure(failure) }
}
