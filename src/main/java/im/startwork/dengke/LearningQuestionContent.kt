/*
 * Rebuilds a compact task payload into its full form, using a lease map from content id to JSON
 * text. Tasks that carry questionContentRefs get their questions, gradingQuestions and materials
 * restored from the leased fragments, with each question's options reordered per reference. The
 * root and every activityTasks entry go through the same path, and the transport fields are
 * stripped. A payload without the questionContent@1 marker is returned unchanged, while any
 * missing fragment or failed check makes the whole result null.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

const val questionContentFormat = "questionContent@1"

fun hydrateQuestionContent(root: JSONObject, lease: Map<String, String>): JSONObject? {
    if (root.optString("questionContentTransport") != questionContentFormat) return root
    return try {
        val decoded = mutableMapOf<String, JSONObject>()
        // Decoded fragments are cached, so an id shared by several references is parsed once; an
        // id with no lease entry fails requireNotNull.
        fun content(id: String): JSONObject = decoded.getOrPut(id) {
            require(contentHash.matches(id)); JSONObject(requireNotNull(lease[id]))
        }
        fun ordered(map: JSONObject, order: List<String>, key: String): JSONObject {
            val raw = map.optJSONObject(key) ?: error("missing")
            require(raw.optJSONArray("options") != null)
            val options = objects(raw, "options")
            val source = options.associateBy { it.optString("id") }
            // The order must name every option id exactly once. Options a, b, c with order c, a, b
            // come back as c, a, b, while a duplicated option id or a missing or extra name fails.
            require(options.size == order.size && source.keys == order.toSet())
            return copyJSON(raw).put("options", arr(order.map { source.getValue(it) }))
        }
        fun restored(body: JSONObject): JSONObject = obj().also { copy -> body.keys().forEach { if (it !in compactFields) copy.put(it, body.opt(it)) } }
        fun hydrateTask(source: JSONObject): JSONObject {
            if (!source.has("questionContentRefs")) return restored(source)
            val refs = source.optJSONArray("questionContentRefs") ?: error("missing")
            val questions = mutableListOf<JSONObject>(); val gradings = mutableListOf<JSONObject>()
            for (index in 0 until refs.length()) {
                val reference = refs.optJSONObject(index) ?: error("missing")
                val item = content(reference.optString("id"))
                require(item.optString("kind") == "question" && reference.optJSONArray("optionOrder") != null)
                val order = strings(reference, "optionOrder"); require(order.size == order.toSet().size)
                val body = ordered(item, order, "question"); val grader = ordered(item, order, "gradingQuestion")
                require(body.optString("id").isNotEmpty() && body.optString("id") == grader.optString("id"))
                questions += body; gradings += grader
            }
            // The restored question ids must match questionIDs in the same order.
            require(questions.map { it.optString("id") } == strings(source, "questionIDs"))
            require(source.optJSONArray("materialContentRefs") != null)
            val materials = strings(source, "materialContentRefs").map {
                val item = content(it); require(item.optString("kind") == "material")
                item.optJSONObject("material") ?: error("missing")
            }
            return restored(source).also {
                it.put("questions", arr(questions))
                it.put("gradingQuestions", arr(gradings))
                it.put("materials", arr(materials))
            }
        }
        val result = hydrateTask(root)
        if (root.has("activityTasks")) result.put("activityTasks", arr(objects(root, "activityTasks").map(::hydrateTask)))
        result
    } catch (_: Exception) {
        null
    }
}

internal val contentHash = Regex("[a-f0-9]{64}")
private val compactFields = setOf("questionContentRefs", "materialContentRefs", "questionContentTransport", "questionContentEntries")
