/*
 * Edits an imported learning document in place as the user moves between import pages, and stores
 * practice questions that arrive in batches. The showItem and showPracticeQuestion handlers set
 * selectedID, and the field, option, review and include handlers then use it to find what they
 * change. Each handler first checks editable, the document identity or surface key, and the
 * current page, so a stale event is dropped. Edits pass through assignField, which reports whether
 * anything changed, and every real edit calls invalidateReview before the change notification.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

// This file holds one part of the LearningDocumentImport class: the handlers that show, edit,
// review and include items of an imported document, and the callback that stores generated practice.
// Members declared in other parts that this part uses:
//   val appending: Boolean
//   val editable: Boolean
//   val document: JSONObject?
//   val documentIdentity: String
//   private fun questionEntry(id: String): JSONObject?
//   private val practiceSourceIDs: List<String>
//   val item: JSONObject?
//   private fun changed()
//   private fun inputChanged()
//   fun surfaceCurrent(key: String): Boolean
//   private fun finishGeneration(message: String = …)
//   companion: fun generatePracticeStillCurrent(ldi: LearningDocumentImport, key: String, identity: String, generation: Int): Boolean
//   companion: private fun generatePracticeBatch(batches: List<List<String>>, ldi: LearningDocumentImport, template: JSONObject, key: String, identity: String, generation: Int, accumulated: MutableList<JSONObject>, seenIDs: MutableSet<String>, index: Int)
internal class LearningDocumentImport(private val model: LearningController) {
    /**
     * Kept within practiceSourceIDs by invalidateReview, and loses a question whose review is
     * withdrawn.
     */
    private var selectedPractice = setOf<String>()

    private var wordTitle: String? = null

    private var generatedWordsReviewed = false

    private var originalsOnly = false

    /**
     * Running total of accepted generated questions, updated after each batch.
     */
    private var generatedPracticeCount = 0

    /**
     * Document-wide flag that any edit or inclusion change resets to false.
     */
    private var reviewed = false
}
