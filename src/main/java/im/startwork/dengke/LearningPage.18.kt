/*
 * Builds the word-list area of the learning page from a LearningController: a statistics card, a
 * search row, filter chips, a sort toggle, an empty-state card and the word rows grouped into
 * sections. renderWords lays out the page section and puts two blocks inside vbind(version), so
 * they are rebuilt each time the version value changes. The search row sits outside both blocks
 * and is not rebuilt. Chip and sort clicks change the controller's state and then call refresh().
 * Search text goes only to the search callback.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.View

// Word-list part of the learning page: the summary statistics, the search field, the filter chips,
// the sort toggle and the grouped word rows.
// Members used here but declared in other parts of the file:
//   private fun DivView.renderWordResultsSection(list: List<LearningWord>, s: String, controller: LearningController, function: () -> Unit, list1: List<*>)
internal fun ViewContainer<*, *>.renderWords(
    m: LearningController,
    version: () -> Int,
    refresh: () -> Unit,
    search: (String) -> Unit
) {
    // The counts come from m.words(), the full list, so the active filter and search text do not
    // change them; a word counts as mastered or weak only when its level string equals that exact
    // label.
    vbind(version) {
        val words = m.words()
        View {
            attr {
                paddingTop(16f)
                paddingBottom(16f)
                borderRadius(24f)
                backgroundColor(Color.WHITE)
                marginBottom(16f)
            }
            learningStatistics(listOf(
                Triple("已练单词", words.count { it.practiced }, Design.ink),
                Triple("已掌握", words.count { it.level == "已掌握" }, Design.forest),
                Triple("需加强", words.count { it.level == "需加强" }, Design.coral)
            ))
        }
    }
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            paddingLeft(16f)
            paddingRight(16f)
            borderRadius(16f)
            backgroundColor(Color.WHITE)
            minHeight(48f)
        }
        symbol(
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAFeklEQVR4nO2Z73HaWBxF768C4887s5ErsFxBRAXBFURUYFzBOhWAKwhbQUgFkSuwPLPfLVcQUYH3vFEyswtPfxGCxJyZM9czyfKurkHAxnSiktNANZwGquE0UA2ngWo4DVTDYAO9vr6GxHsMJLmfHYEKHZkKHSlmkh7MzP18MAz3BqN8ICJJEwzUjUzSChPG+koOimHvMMxHYoEj7JMcZwz1NzkIhr3xY5g7SYH2SybOGWIow51hmJCYY6RhSSTdMlRK7oWdB2KcSNIXHOEhyPGakRLtgZ0GYpxY0mdsyhMuVbxLOTIuLBPwWIGkQAUhxpIusSlTM1uqZww7wQW5YWLV84BL8U7EBeRkYzhjREwwVvERoY4lZ0zJ3jBsDcU/E7GqecGYwol6gDPdUAt8h1UsOXNK9oJhKygaq/5ldUtJdzG9w/kzYo5VTK2nl1urgSgXSfqGZawxolxK7g16hEQi6QzLGFsPz97GA/0o5cYZoY8nnFAq0wDQJxD3NbxEHzmObcdfVpuB3DiR/Lhx3DMnJweDTiMiUflICZ3GZGcMa6FIrPL7zhoDiuTk4NAtUPGx4Qx9XNNtRXai6UDPRCA/VxRIyYNBv5B4RB8Z/S7IThhWwuGxyp89txy+IA8OPWfEHH1MreO7WpOBvhMj3OTFzAIdEXTN5P+clNP1nGyNYSkcOCG+oI9rDl2RR8M++tYNtCBucJMHM4t0hNA5kf9ryT2dZ2Qr6gZ6JgJtM7WOr+l9Q+dY/ntmp5u1oRcOColH9HHOYTl5dNB7RHxHH1f0TsnGVA00I+a4yROHhOTRQveUuMRNbum+IBtTNZB7oBvcpPUhQ0P3O0l/4SafzOxOLagaKJH/Zje2Hr4E7hO6Ryq+N27yYC3fXE4D1VA10DMRaJsLG+gbe1foHhKPuElK9yuyMYZeOOSV2IIDSv+bY4L6vfQv/cs8fi8HHArq99K/9C/z+Jn832su7Nd9iT3R3f1ZY6oGSnS6SZ8GqqNqoAVxg5vccoj7s6OF7nca4IPijJjjJq3fKoeG7o9EiJu0/uVWDRQS7iAf5xyUk0cHvUfEd/RxRe+UbEzpQA4Oy+R/J5var/e/O17MLFBLDEvhsAVxg5skHDYmjw46fyMibXNP5xnZCsNSOGxCfEEf1xy4Io+GffStHMjBoTlxhptkHHhBHg10fSYCbbOm64hsjWElHBrL/5p23HLwgjw49JwRc/QxtY73zNqBHByeyX+zdlxxeEoeDPqFxCP6eDGzQB0xrIUCscqfRTm6kTIdALoFKsYZoY9ruq3ITjQayEGRRP6vHo4UxzbwZyM6jYh/8A/08WAtv1ps0magkEjkv2E7UnS/rUwDQJ9ADIB/oo81RvRxvTpj2BhKRfJ/CfxJjmPbsVQd9AgJ12OEZYythy/VrQZyUC5W+f3oJzPK3ZO9w/k3xALrWNJhSu6EYWsouZT0EavIVHwMWJE7w5kTYo6BmrPzSIadoPBS9SM5ElFU0lfK5mRjOGNEfMBY3E/UjZ1GMuwMFxCr/uX2X1JcYaKCNeVT0j1WSJyhI5I0wRD7oPNIhjvBhUUqLvrnxQ3NGicYq/oZ3Wkkw51hpJBY4Hsckgd0bwgp6Xos1fNIhr1BwQmxwHe4T17QDbMi/wcdlupxJMPeoWSsYqi+X3bu5eSGWaoCzl+qp5EM9wZFJ0Sk4h7xDrvwgitMuCiXjeDspXoYyXAQKBwSkYpPv5EK3M+X6HjCHB2Jip8TLiIlO8GZS+04kuFvza4jGf72NBjpnpFm5BZvYiBHzUg5A52TW7yZgRwVI60ZaERu8aYGcpSM9MlK/kn6zQ3kYKQFEatgUTaO430O1IbTQDWcBqrhNFANp4FqOA1Uw7/Q3D5n8Cma+QAAAABJRU5ErkJggg==",
            18f,
            Design.faint
        )
        // The field starts with m.wordSearch, and each edit hands the new text to search();
        // nothing in this row calls refresh().
        Input {
            attr {
                flex(1f)
                text(m.wordSearch)
                placeholder("查找单词或释义")
                height(48f)
                fontSize(16f)
                color(Design.ink)
                placeholderColor(Design.faint)
                backgroundColor(Color.WHITE)
                marginLeft(10f)
                returnKeyTypeDone()
            }
            event {
                textDidChange { search(it.text) }
            }
        }
    }
    // Re-runs the filter, sort and grouping whenever version changes, reading the controller's
    // current state each time.
    vbind(version) { this.renderWordResults(m, refresh) }
}

/**
 * Reads m.visibleWords() once, so the chips, the empty state and the groups all work from the same
 * filtered list.
 */
private fun ViewContainer<*, *>.renderWordResults(m: LearningController, refresh: () -> Unit) {
    val words = m.visibleWords()
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            marginTop(4f)
        }
        learningSituationFilters.forEach { label ->
            View {
                attr {
                    minHeight(44f)
                    justifyContentCenter()
                    marginRight(8f)
                }
                View {
                    attr {
                        paddingLeft(14f)
                        paddingRight(14f)
                        paddingTop(8f)
                        paddingBottom(8f)
                        borderRadius(20f)
                        // A chip is shown as selected only when its label equals m.wordFilter
                        // exactly; the same test sets the text colour below.
                        backgroundColor(if (label == m.wordFilter) Design.deep else Color.WHITE)
                    }
                    uiText(label, 13f, if (label == m.wordFilter) Color.WHITE else Design.soft, bold = true)
                }
                // The second argument to filterWords is false here, and refresh() follows so the
                // caller can bump the version and rebuild this block.
                event { click { m.filterWords(label, false); refresh() } }
            }
        }
    }
    View {
        attr {
            minHeight(44f)
            alignSelfFlexEnd()
            justifyContentCenter()
        }
        // The label shows the mode now in use, not the one a click would switch to.
        uiText(if (m.wordsAlphabetical) "按字母 A–Z" else "按学习顺序", 13f, Design.forest, bold = true)
        event { click { m.sortWords(false); refresh() } }
    }
    // Comparing visibleWords() with words() tells the two empty cases apart: no words at all, or
    // words that the filter or search hides.
    if (words.isEmpty()) {
        View {
            attr {
                paddingTop(56f)
                paddingBottom(56f)
                borderRadius(24f)
                backgroundColor(Color.WHITE)
                alignItemsCenter()
                marginTop(16f)
            }
            uiText(if (m.words().isEmpty()) "还没有学习内容" else "没有找到相关单词", 18f, bold = true)
            // The hint about changing the keyword or filter appears only when some words exist.
            if (m.words().isNotEmpty()) View {
                attr { marginTop(6f) }
                uiText("换个关键词，或切换上面的筛选试试", 14f, Design.soft)
            }
        }
    }
    // The learning situation's contents are passed through to every section renderer.
    val contents = m.learningSituation().contents
    // Alphabetical mode groups words by the first letter of the title, ignoring a leading "the ".
    val groups = if (m.wordsAlphabetical) {
        words.groupBy {
            // Example: "The Apple" becomes "the apple", then "apple", so it goes under "A"; a
            // blank title or exactly "the " has no first character and goes under "#". Lowercasing
            // first lets "The " match the prefix.
            val title = it.item.optString("title").lowercase()
            (title.removePrefix("the ").firstOrNull()?.toString()?.uppercase() ?: "").ifEmpty { "#" }
        }
    } else mapOf("" to words)
    // groupBy keeps keys in the order they first appear, so letter headers follow the order of
    // visibleWords() rather than being sorted on their own.
    groups.forEach { (key, value) ->
        if (key.isNotEmpty()) View {
            attr {
                marginTop(16f)
                marginBottom(6f)
                paddingLeft(8f)
            }
            uiText(key, 13f, Design.faint, bold = true)
        }
        View { renderWordResultsSection(value, key, m, refresh, contents) }
    }
}
