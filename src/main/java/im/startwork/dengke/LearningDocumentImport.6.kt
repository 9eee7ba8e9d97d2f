/*
 * Runs the import of learning material: it sends a recognition request, then either takes word
 * entries straight from the answer or follows a server-side draft until it is ready or failed, and
 * applies the result. Once a draft exists, `startWaiting` turns on `recognizingDraft`, and each
 * `tick` calls `poll` whenever no request is in flight and `nextPollAt` has passed. Each answer
 * goes to `receiveDraft`, which schedules the next poll or finishes. Request keys, ids and
 * `pollGeneration` let late callbacks be ignored. Once a draft is loaded, pages can be retaken or
 * added through a source picker that leads to `pickExtra`.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class LearningDocumentImport(private val model: LearningController) {
  /**
   * Set from the draft result's `originalsOnly` flag and cleared when a direct (non-draft)
   * recognition succeeds.
   */
  private var originalsOnly = false

  private var documents: List<JSONObject> =
    emptyList()

  private var importNotices: List<JSONObject> =
    emptyList()

  /**
   * Only groups with at least two strings are stored here; `apply` drops shorter ones.
   */
  private var mergeSuggestions: List<List<String>> = emptyList()

  private var recognizingDraft = false

  private var draftStage = ""

  private var draftFailure = ""

  private var pageNumbers: List<Int> = emptyList()
}
