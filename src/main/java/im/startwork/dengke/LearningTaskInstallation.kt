/*
 * Decides whether the task screen must wait for a course install, and loads that course's install
 * description. prepare builds a "courseID:version" key and resets state when the owner or task
 * changes. It gates from a cached course's assets or from an installation hint, then tries the
 * cached course, a stored copy via the port's "load", and finally the parentHTTP install endpoint,
 * saving a fetched course through "save". Every async step checks current() against the owner,
 * generation and key captured at start, so replies for a superseded task are dropped. blocks holds
 * the screen until the course's downloads are installed, and takeReady then reports readiness
 * once.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningTaskInstallation(
    private val model: LearningController,
    private val port: NativePort
) {
    /**
     * The rewardOwner this state was built for; when it changes, everything is reset.
     */
    private var owner = ""
    /**
     * The task key being prepared, empty when idle; prepare returns early while it still matches.
     */
    private var key = ""
    /**
     * Bumped by every reset, so callbacks that captured an older value see themselves as stale.
     */
    private var generation = 0
    var loading = false
        private set
    /**
     * True only when the task needs an installed course before it may open.
     */
    private var gated = false
    /**
     * Set by takeReady so readiness is handed out once per preparation.
     */
    private var opened = false
    var course: JSONObject? = null
        private set
    var message = ""
        private set

    /**
     * True only on the task screen, for the same owner and key, while gated, and while either no
     * course is accepted yet or its download state is not installed or is still checking.
     */
    val blocks: Boolean
        get() =
            model.screen == "task" && owner == model.rewardOwner && key == taskKey() &&
                gated &&
                (
                    course == null || model.courseDownloads.state(course!!).let {
                        !it.installed || it.checking
                    }
                    )

    fun prepare() {
        // State is cleared only if something was prepared, so repeated calls off the task screen
        // don't keep bumping generation.
        if (model.screen != "task" || model.task.optString("id").isEmpty()) {
            if (key.isNotEmpty()) reset()
            return
        }
        // The owner check comes before the key check, so the same task key under a new owner still
        // reloads.
        if (owner != model.rewardOwner) {
            reset()
            owner = model.rewardOwner
        }
        val taskKey = taskKey()
        if (key == taskKey) return
        reset()
        key = taskKey
        val courseID = model.task.optString("courseID")
        val version = model.task.optInt("version")
        val cached = model.cachedInstallationCourse(courseID, version)
        // A cached course gates unless its asset list is known and empty: for [] isEmpty is true,
        // so gated is false; for a null list, `?.isEmpty() != true` is true, so gated is true.
        gated = if (cached != null) {
            courseInstallAssets(cached)?.isEmpty() != true
        } else {
            model.taskHasInstallationHint()
        }
        if (!gated) return
        model.stopSpeech()
        loading = true
        // These captured values let current() reject callbacks that arrive after a reset or a task
        // change.
        val startOwner = owner
        val startGeneration = generation
        // The cached course skips storage and network, but accept still revalidates it.
        if (cached != null) {
            accept(startOwner, startGeneration, taskKey, courseID, version, cached)
            return
        }
        port.call(
            "load",
            obj("scope" to model.rewardScope, "key" to "course:$taskKey")
        ) { response ->
            if (!current(startOwner, startGeneration, taskKey)) return@call
            // A failed storage read ends in the unavailable state; it does not fall back to the
            // network.
            if (!response.optBoolean("ok")) {
                unavailable(startOwner, startGeneration, taskKey)
                return@call
            }
            // An empty or unparsable stored value becomes an empty object, which fails valid and
            // so leads to the network fetch.
            val parsed = runCatching {
                JSONObject(
                    response.optString("value").ifEmpty { "{}" }
                )
            }.getOrElse { obj() }
            if (valid(courseID, version, parsed)) {
                model.rememberInstallationCourse(parsed)
                accept(startOwner, startGeneration, taskKey, courseID, version, parsed)
                return@call
            }
            model.parentHTTP("courses/$courseID/install?version=$version", null) { http ->
                if (!current(startOwner, startGeneration, taskKey)) return@parentHTTP
                val body = runCatching {
                    JSONObject(http.optString("body"))
                }.getOrElse { obj() }
                val course = body.optJSONObject("course")
                // The course is taken only if the status is 2xx, the course is present and valid,
                // and courseInstallParts accepts the whole body.
                if (
                    http.optInt("status") in 200..299 &&
                    course != null &&
                    valid(courseID, version, course) &&
                    courseInstallParts(body, courseID, version) != null
                ) {
                    // The fetched course is persisted before it is accepted; if the save fails,
                    // the task shows unavailable even though the download succeeded.
                    port.call(
                        "save",
                        obj(
                            "scope" to model.rewardScope,
                            "key" to "course:$taskKey",
                            "value" to course.toString()
                        )
                    ) { saved ->
                        if (!current(startOwner, startGeneration, taskKey)) return@call
                        if (!saved.optBoolean("ok")) {
                            unavailable(startOwner, startGeneration, taskKey)
                            return@call
                        }
                        model.rememberInstallationCourse(course)
                        accept(
                            startOwner,
                            startGeneration,
                            taskKey,
                            courseID,
                            version,
                            course
                        )
                    }
                    return@parentHTTP
                }
                // Reached for a non-2xx status, a malformed body or an invalid course.
                unavailable(startOwner, startGeneration, taskKey)
            }
        }
    }

    /**
     * Ungated tasks never return true; a gated one returns true once, after blocks clears.
     */
    fun takeReady(): Boolean {
        if (!gated || blocks || opened || key.isEmpty() || model.screen != "task") {
            return false
        }
        opened = true
        return true
    }

    /**
     * Allowed only while blocked and not loading, for example after unavailable; clearing the key
     * makes the next prepare start the load again.
     */
    fun retry() {
        if (blocks && !loading) {
            reset()
            changed()
        }
    }

    /**
     * Example: courseID "c1" with version 3 gives "c1:3"; a missing version reads as 0.
     */
    private fun taskKey(): String =
        "${model.task.optString("courseID")}:${model.task.optInt("version")}"

    private fun changed() {
        model.parentChanged()
    }

    private fun reset() {
        generation += 1
        key = ""
        course = null
        loading = false
        message = ""
        gated = false
        opened = false
    }

    // Whether a load started for these values still belongs to the task on screen.
    private fun current(
        expectedOwner: String,
        expectedGeneration: Int,
        expectedKey: String
    ): Boolean =
        expectedOwner == model.rewardOwner &&
            generation == expectedGeneration &&
            key == expectedKey &&
            model.screen == "task" &&
            taskKey() == expectedKey

    /**
     * The course must match the task's id and version, list only capabilities known to
     * LearningController, and have a non-null asset list; an empty capability list passes.
     */
    private fun valid(id: String, version: Int, value: JSONObject): Boolean =
        value.optString("id") == id &&
            value.optInt("version") == version &&
            value.strings("capabilities").all {
                it in LearningController.capabilities
            } &&
            courseInstallAssets(value) != null

    private fun unavailable(
        expectedOwner: String,
        expectedGeneration: Int,
        expectedKey: String
    ) {
        if (current(expectedOwner, expectedGeneration, expectedKey)) {
            loading = false
            message = "请联网后重试。"
            changed()
        }
    }

    /**
     * Rechecking currency and validity here also covers the cached path; on success the course's
     * downloads are refreshed and the parent is notified.
     */
    private fun accept(
        expectedOwner: String,
        expectedGeneration: Int,
        expectedKey: String,
        id: String,
        version: Int,
        value: JSONObject
    ) {
        if (!current(expectedOwner, expectedGeneration, expectedKey)) return
        if (!valid(id, version, value)) {
            unavailable(expectedOwner, expectedGeneration, expectedKey)
            return
        }
        course = value
        loading = false
        message = ""
        model.courseDownloads.refresh(value, true)
        changed()
    }
}
