/*
 * Manages a parent's document-import draft: it adds or replaces pages through a native picker,
 * merges suggested documents on the server, saves ready documents one after another through the
 * library, and closes the draft. Pages and pageNumbers are parallel lists that are always rebuilt
 * together by index. A pending add or replace is held in extra until keepExtra commits it or
 * dropExtra discards it. The selectionRequest and request counters, along with an identity
 * snapshot, let late picker or HTTP replies be ignored once a newer round has started.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class LearningDocumentImport(private val model: LearningController, private val library: LearningParentLibrary) {
    private var working = false

    private var draftID = ""

    private var documents = listOf<JSONObject>()

    private var selecting = false

    private var originalsOnly = false

    private var mergeSuggestions = listOf<List<String>>()

    private var pages = listOf<JSONObject>()

    private var notice = ""
}
