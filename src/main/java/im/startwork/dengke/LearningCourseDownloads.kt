/*
 * Tracks download and install state per course for the current reward owner, and drives native
 * calls through port to check, download, pause and clear course files. Each state carries a
 * revision counter, and every async callback captures the revision and owner. A callback drops its
 * result if either has changed, so pauses, clears and owner switches cancel work already in
 * flight. Public entry points go through state(), which binds to the current owner: on an owner
 * change it resets everything and loads the persisted cleared-course set. publish() syncs the
 * native background-task request, bumps version and notifies the model, and when a trialSession
 * exists most calls delegate to it instead.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class LearningCourseDownloads(private val model: LearningController, private val port: NativePort) {
    /**
     * Incremented by every publish(), so observers can detect any change in download state.
     */
    var version = 0; private set
    private val states = mutableMapOf<String, CourseDownloadState>()
    private var owner = ""
    /**
     * Stays null until the persisted cleared ids load for the current owner, and startIfSmall
     * queues courses in waitingForCleared meanwhile.
     */
    private var cleared: MutableSet<String>? = null
    private val clearing = mutableSetOf<String>()
    /**
     * False means not active, null means a request is outstanding, and true means native confirmed
     * the background task is active.
     */
    private var backgroundReady: Boolean? = false
    private var backgroundRequested = false
    /**
     * Bumped on each background request, so that responses and backgroundTaskEnded calls carrying
     * an older revision are ignored.
     */
    private var backgroundRevision = 0
    private val waitingForCleared = mutableListOf<JSONObject>()
    private var foreground = true

    /**
     * Any change to the id, the version or an asset's sha256, byteLength or mimeType yields a new
     * key and therefore a fresh state.
     */
    private fun key(course: JSONObject) = "${course.optString("id")}:${course.optInt("version")}:${assetsKey(course)}"
    /**
     * A course with no install asset list maps to "unsupported", while an empty list maps to an
     * empty string.
     */
    private fun assetsKey(course: JSONObject): String =
        courseInstallAssets(course)?.joinToString("|") {
            "${it.optString("sha256")}:${it.optInt("byteLength")}:${it.optString("mimeType")}"
        } ?: "unsupported"
    private fun bind() {
        // The same owner keeps the existing states, while a different owner, including the empty
        // owner left by reset, clears everything first.
        if (owner == model.rewardOwner) return
        reset()
        owner = model.rewardOwner
        // A parent trial never loads cleared ids, so cleared stays null, and startIfSmall returns
        // early for it anyway.
        if (model.isParentTrial) return
        val captured = owner
        port.call("load", obj("scope" to model.familyScope, "key" to "clearedCourseFiles")) { load ->
            if (captured != model.rewardOwner || owner != captured) return@call
            // A missing or malformed stored value yields an empty set, so every course counts as
            // not cleared.
            cleared = runCatching { strings(JSONObject(load.optString("value").ifEmpty { "{}" }), "ids").toMutableSet() }
                .getOrDefault(mutableSetOf())
            // Copies the queue and empties it before the queued courses start.
            val pending = waitingForCleared.toList(); waitingForCleared.clear()
            pending.forEach { startIfSmall(it) }
        }
    }
    /**
     * With states emptied, syncBackgroundTask sends a disable request if background had been
     * requested.
     */
    fun reset() { states.clear(); clearing.clear(); cleared = null; waitingForCleared.clear(); owner = ""; syncBackgroundTask() }
    private fun setCleared(courseID: String, value: Boolean) {
        val list = cleared ?: return
        // Saves only when the set actually changes, storing the ids sorted inside a JSON string.
        if (value) { if (!list.add(courseID)) return } else if (!list.remove(courseID)) return
        port.call("save", obj("scope" to model.familyScope, "key" to "clearedCourseFiles",
            "value" to obj("ids" to arr(list.sorted())).toString())) {}
    }
    private fun startIfSmall(course: JSONObject) {
        if (model.isParentTrial || model.trialSession != null) return
        val state = state(course)
        // Only a course whose check found it present but not installed, with no pending message,
        // starts automatically.
        if (state.installed || state.downloading || state.checking || !state.checked || state.message.isNotEmpty()) return
        val assets = courseInstallAssets(course).orEmpty()
        // When the asset byteLength total exceeds the limit, the course is left for a manual
        // start.
        if (assets.sumOf { it.optLong("byteLength") } > automaticCourseDownloadLimit) return
        val list = cleared
        if (list == null) { waitingForCleared.add(course); return }
        // A course the user cleared is not downloaded again automatically until start() removes it
        // from the set.
        if (course.optString("id") !in list) start(course)
    }
    private fun syncBackgroundTask() {
        // Only a change in whether any course is downloading triggers a native call.
        val wanted = states.values.any { it.downloading }
        if (wanted == backgroundRequested) return
        backgroundRequested = wanted
        backgroundReady = if (wanted) null else false
        val revision = backgroundRevision + 1
        backgroundRevision = revision
        port.call("courseDownloadBackground", obj("enabled" to wanted, "revision" to revision)) { response ->
            if (revision != backgroundRevision) return@call
            // Ready only if enabled and native reports the task active; if the app was
            // backgrounded meanwhile and it is not active, downloads pause.
            backgroundReady = wanted && response.optBoolean("backgroundActive")
            if (!foreground && backgroundReady == false) pauseDownloads()
        }
    }
    /**
     * Pauses only when the ended task matches the latest request and background is still wanted.
     */
    fun backgroundTaskEnded(revision: Int) { if (revision == backgroundRevision && backgroundRequested) pauseDownloads() }
    private fun publish() { syncBackgroundTask(); version++; model.parentTrial.installationChanged(); model.parentChanged() }

    fun state(course: JSONObject): CourseDownloadState {
        model.trialSession?.let { return it.installationState(course) }
        bind()
        // A course with an empty asset list needs nothing installed, so it starts out checked and
        // installed.
        return states.getOrPut(key(course)) { CourseDownloadState().apply {
            if (courseInstallAssets(course)?.isEmpty() == true) { installed = true; checked = true }
        } }
    }
    fun title(course: JSONObject): String {
        val state = state(course)
        // Checking takes precedence over installed, and any leftover pause or failure message
        // shows the resume title.
        return when { state.checking -> "正在核对"; state.installed -> "进入课程"; state.downloading -> "正在下载"
            state.message.isNotEmpty() -> "继续下载"; else -> "下载课程" }
    }

    /**
     * requiredBytes is zero for a plain check and carries the space estimate before an install.
     */
    private fun input(course: JSONObject, required: Long = 0) = obj(
        "scope" to "${model.rewardScope}|${course.optString("id")}|${course.optInt("version")}",
        "assets" to arr(courseInstallAssets(course).orEmpty()),
        "requiredBytes" to required)

    /**
     * True only while the owner is unchanged, the map still holds this exact state object, and no
     * newer revision has started.
     */
    private fun current(
        course: JSONObject,
        state: CourseDownloadState,
        revision: Int,
        captured: String,
    ) = captured == model.rewardOwner && states[key(course)] === state &&
        state.revision == revision

    fun refresh(course: JSONObject, force: Boolean = false) {
        model.trialSession?.let {
            it.refreshInstallation(course, force); return
        }
        val state = state(course)
        // force bypasses only the checked flag; a course that is being cleared, is busy or has
        // unsupported assets is never checked.
        if (course.optString("id") in clearing || state.checking || state.downloading ||
            state.checked && !force || courseInstallAssets(course) == null) return
        val captured = owner
        // The new revision invalidates any earlier callback for this state.
        state.revision += 1
        val revision = state.revision
        state.checking = true
        publish()
        port.call("courseInstallState", input(course)) { response ->
            if (!current(course, state, revision, captured)) return@call
            state.checking = false
            // A failed check sets a retry message, while a successful check of files not yet
            // installed leaves the existing message as it was.
            state.checked = response.optBoolean("ok")
            state.installed = state.checked && response.optBoolean("installed")
            when {
                !state.checked -> state.message = "课程文件暂未核对，请重试。"
                state.installed -> {
                    state.message = ""
                    state.progress = 100
                    model.coverInstalled(course)
                }
            }
            publish()
            // A course found present but not installed may then download automatically if it is
            // small.
            if (state.checked && !state.installed) startIfSmall(course)
        }
    }

    fun pause(course: JSONObject) {
        model.trialSession?.let {
            it.pauseInstallation(course)
            return
        }
        val state = state(course)
        if (!state.downloading) return
        // Bumping the revision makes in-flight install callbacks and progress updates stop at
        // their startValid check.
        state.revision += 1
        state.downloading = false
        state.checking = false
        state.message = "下载已暂停"
        publish()
    }

    fun clearFiles(
        courseID: String,
        input: JSONObject,
        done: (JSONObject) -> Unit,
    ) {
        bind()
        // A second clear of the same course, or any clear in a parent trial, reports ok false at
        // once.
        if (courseID in clearing || model.isParentTrial) {
            done(obj("ok" to false))
            return
        }
        val captured = owner
        clearing.add(courseID)
        // Resets every version and asset variant of the course, bumping revisions so running
        // downloads abandon.
        states.keys.filter { it.startsWith("$courseID:") }.forEach { key ->
            states.getValue(key).apply {
                revision += 1
                installed = false
                checked = false
                downloading = false
                checking = false
                progress = 0
                message = ""
            }
        }
        model.invalidateCourseFiles(courseID)
        publish()
        port.call("courseFilesClear", input) { response ->
            if (captured == model.rewardOwner) {
                clearing.remove(courseID)
                // Records the course as cleared only on success, which keeps it from downloading
                // automatically.
                if (response.optBoolean("ok")) setCleared(courseID, true)
                publish()
            }
            done(response)
        }
    }

    fun backgrounded() {
        bind()
        foreground = false
        // A null backgroundReady defers the decision to the pending response handler, which pauses
        // if the result is false.
        if (backgroundReady == false) pauseDownloads()
    }

    fun foregrounded() {
        foreground = true
    }

    private fun pauseDownloads() {
        // Returns early to avoid a publish when nothing is downloading.
        if (states.values.none { it.downloading }) return
        states.values.filter { it.downloading }.forEach {
            it.revision += 1
            it.downloading = false
            it.checking = false
            it.message = "下载已暂停"
        }
        publish()
    }

    fun repair(course: JSONObject, manifest: JSONObject? = null) {
        model.trialSession?.let {
            it.repairInstallation(course)
            return
        }
        val state = state(course)
        if (course.optString("id") in clearing || state.downloading || state.checking) return
        // Resetting installed lets start() pass its guard and reinstall, and a given manifest
        // skips the HTTP fetch.
        state.revision += 1; state.installed = false; state.checked = false; state.message = ""; state.progress = 0
        start(course, manifest)
    }

    fun start(course: JSONObject) = start(course, null)

    private fun start(course: JSONObject, knownManifest: JSONObject?) {
        model.trialSession?.let {
            it.startInstallation(course)
            return
        }
        val state = state(course)
        // Starts only from an idle, uninstalled state and never while the course is being cleared.
        if (course.optString("id") in clearing || state.downloading || state.checking || state.installed) return
        val assets = courseInstallAssets(course)
        // Any required capability unknown to this app blocks the download with an update message.
        if (strings(course, "capabilities").any { it !in LearningController.capabilities }) {
            state.message = "请先更新 App，再下载这门课程。"; publish(); return
        }
        if (assets == null) { state.message = "课程暂时无法下载，请稍后重试。"; publish(); return }
        // A manual start removes the course from the cleared set, so later automatic starts are
        // allowed again.
        setCleared(course.optString("id"), false)
        val captured = owner
        state.revision += 1
        val revision = state.revision
        state.downloading = true; state.message = ""; state.progress = 0
        publish()
        val courseID = course.optString("id"); val courseVersion = course.optInt("version")
        if (knownManifest != null) {
            startInstall(courseID, courseVersion, course, assets, state, revision, captured,
                knownManifest); return
        }
        model.parentHTTP("courses/$courseID/install?version=$courseVersion", null) { response ->
            val manifest = runCatching { JSONObject(response.optString("body")) }.getOrDefault(obj())
            if (response.optInt("status") !in 200..299) {
                startFail(state, course, revision, captured,
                    manifest.optString("error").ifEmpty { "课程内容暂不可用，请重新下载。" }); return@parentHTTP
            }
            startInstall(courseID, courseVersion, course, assets, state, revision, captured,
                manifest)
        }
    }

    private fun startValid(course: JSONObject, state: CourseDownloadState, revision: Int, captured: String) = current(course, state, revision, captured)
    private fun startFail(state: CourseDownloadState, course: JSONObject, revision: Int, captured: String, text: String) {
        if (!startValid(course, state, revision, captured)) return
        state.downloading = false; state.message = text; publish()
    }

    private fun startInstalled(state: CourseDownloadState, course: JSONObject) {
        state.checked = true; state.installed = true; state.downloading = false
        state.progress = 100
        state.message = ""; model.coverInstalled(course); publish()
    }

    private fun startInstall(courseID: String, courseVersion: Int, course: JSONObject,
        assets: List<JSONObject>, state: CourseDownloadState, revision: Int, captured: String,
        manifest: JSONObject) {
        if (!startValid(course, state, revision, captured)) return
        val parts = courseInstallParts(manifest, courseID, courseVersion)
        val manifestCourse = manifest.optJSONObject("course") ?: obj()
        // Fails when no parts are derived or the manifest course's asset fingerprint differs from
        // this course's.
        if (parts == null || assetsKey(manifestCourse) != assetsKey(course)) {
            startFail(state, course, revision, captured, "课程内容暂不可用，请重新下载。"); return
        }
        // Twice the package size plus the assets, with 32 MiB to spare.
        val work = manifest.optLong("byteLength") * 2 + assets.sumOf { it.optLong("byteLength") } + 33554432L
        // For example, a 100 MiB package with 10 MiB of assets requires 242 MiB of free space.
        port.call("courseInstallState", input(course, work)) { checked ->
            if (!startValid(course, state, revision, captured)) return@call
            if (!checked.optBoolean("ok")) {
                startFail(state, course, revision, captured, "储存空间暂未核对，请重试。"); return@call
            }
            if (checked.optBoolean("installed")) { startInstalled(state, course); return@call }
            if (!checked.optBoolean("enoughSpace")) {
                startFail(state, course, revision, captured, "储存空间不足，请清理后重试。")
                return@call
            }
            // coerceAtLeast(1) keeps update from dividing by zero.
            val total = manifest.optLong("byteLength").coerceAtLeast(1)
            var downloaded = 0L
            fun update(received: Long) {
                // Capped at 99 so that 100 only comes after verification; for example, 50 of 200
                // bytes gives 25.
                val next = (received * 100 / total).toInt().coerceIn(0, 99)
                // Skips publishing when the percentage is unchanged, which limits notifications.
                if (state.progress == next) return
                state.progress = next
                publish()
            }
            // Installs parts one after another, with each callback chaining to the next index.
            fun installPart(index: Int) {
                if (!startValid(course, state, revision, captured)) return
                if (index == parts.size) {
                    // After the last part, rechecks the install state, and only a verified install
                    // marks the course installed.
                    port.call("courseInstallState", input(course)) { result ->
                        if (!startValid(course, state, revision, captured)) return@call
                        if (result.optBoolean("ok") && result.optBoolean("installed")) startInstalled(state, course)
                        else startFail(state, course, revision, captured, "课程文件需要修复，请重新下载。")
                    }
                    return
                }
                // The validity lambda lets a part stop early, and progress adds this part's
                // received bytes to the finished parts.
                model.parentInstallPart(courseID, courseVersion, parts[index],
                    { startValid(course, state, revision, captured) },
                    { received -> update(downloaded + received) }) { installed ->
                    if (!startValid(course, state, revision, captured)) return@parentInstallPart
                    if (!installed.optBoolean("ok")) {
                        startFail(state, course, revision, captured, "下载未完成，请重试。")
                        return@parentInstallPart
                    }
                    // Advances by the manifest's byteLength for the part, not by the received
                    // count.
                    downloaded += parts[index].optLong("byteLength"); update(downloaded)
                    installPart(index + 1)
                }
            }
            installPart(0)
        }
    }
}
