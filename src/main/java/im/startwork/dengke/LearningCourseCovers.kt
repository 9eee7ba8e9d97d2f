/*
 * Tracks cover thumbnails for course entries by wrapping LearningImageMedia. Every load request
 * gets a thumbnail flag before it is passed to the caller's load function. sync must run before
 * state lookups. When the identity changes, sync first issues an empty sync, then registers the
 * namespace and one reference per distinct course, version and material. installed and failed
 * report results back, so errored covers can be retried and failures recorded.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class LearningCourseCovers(
  load: (JSONObject, (JSONObject) -> Unit) -> Unit,
  changed: () -> Unit,
) {
  /**
   * Writes the thumbnail flag into the request object itself before forwarding it.
   */
  private val images = LearningImageMedia(
    { input, done ->
      input.put("thumbnail", true)
      load(input, done)
    },
    changed,
  )
  private var owner = ""

  fun sync(identity: String, namespace: String, courses: List<JSONObject>) {
    // An identity change triggers an empty sync before the namespace is registered.
    if (identity != owner) {
      owner = identity
      images.sync("", "", 0, emptyList())
    }
    images.sync(namespace, "", 0, emptyList())
    // Keep only the first reference for each course, version and material.
    val references =
      courses.mapNotNull(::courseCoverReference).distinctBy {
        "${it.courseID}|${it.version}|${it.material}"
      }
    references.forEach {
      images.sync(namespace, it.courseID, it.version, listOf(it.material))
    }
  }

  /**
   * Returns null when the entry has no usable cover reference.
   */
  fun state(entry: JSONObject): ImageMediaState? =
    courseCoverReference(entry)?.let { images.state(it.courseID, it.version, it.material) }

  fun forgetCourse(courseID: String) = images.forgetCourse(courseID)

  fun installed(entry: JSONObject) {
    val reference = courseCoverReference(entry) ?: return
    // Only a cover currently in "error" is retried on install. Covers in any other state are left
    // as they are.
    if (images.state(reference.courseID, reference.version, reference.material).status == "error") {
      images.retry(reference.courseID, reference.version, reference.material)
    }
  }

  fun failed(entry: JSONObject, source: String) {
    val reference = courseCoverReference(entry) ?: return
    images.failed(reference.courseID, reference.version, reference.material, source)
  }
}
