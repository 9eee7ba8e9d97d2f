package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

// Saves course and configuration changes from the parent side, prepares home course packages,
// and answers home course title, download and capability queries.
class LearningController(
    private val port: LearningHomeRefreshWork,
    private val courseDownloads: LearningCourseDownloads,
    private val courseResidency: CourseResidency,
) {
    private var arrangementRefreshPending = false
    private var busy = false
    private var cachedCatalogDistribution: String? = null
    private var configurationEpoch = 0
    private var homeReady = false
    private var lastDailyAttempt: Long? = null
    private var pending = false
    private var snapshotVersion = 0
    private var syncingAnswers = false
    private var profile = JSONObject()
    private var childID = ""
    private var screen = ""
    private var catalog = emptyList<JSONObject>()
    private var snapshot = JSONObject()
    private var course = JSONObject()
    private val coursePackages = mutableMapOf<String, JSONObject>()
    private var task = JSONObject()

    /**
     * Matches the active course's id against the catalog and returns that row's displayTitle; when
     * no row matches or its displayTitle is empty, the course's own title is used instead.
     */
    fun courseTitle(): String {
        val trimmedActiveTitle = catalog.find { item -> item.optString("id") == course.optString("id") }
            ?.optString("displayTitle")
            .orEmpty()
        return trimmedActiveTitle.ifEmpty { course.optString("title") }
    }

    /**
     * Returns null when the id is not in the catalog or when no package has been prepared for the
     * catalog row's enrolledVersion, so a caller cannot tell those two cases apart.
     */
    internal fun homeDownloadState(id: String): CourseDownloadState? {
        val row = catalog.find { item -> item.optString("id") == id } ?: return null
        // Packages are keyed as "id:version", so a course "math" enrolled at version 3 is looked
        // up under "math:3"; a package for any other version is ignored.
        val downloaded = coursePackages["$id:${row.optInt("enrolledVersion")}"] ?: return null
        return courseDownloads.state(downloaded)
    }

    /**
     * Returns true only when a package exists for the entry's enrolled version and lists at least
     * one capability missing from capabilities; a missing package gives false.
     */
    internal fun homeCourseHasUnsupportedCapabilities(entry: JSONObject): Boolean {
        val packagedCourse = coursePackages["${entry.optString("id")}:${entry.optInt("enrolledVersion")}"]
        return packagedCourse?.strings("capabilities")?.any { capability -> capability !in capabilities } == true
    }

    /**
     * Each case has its own fixed title: a course absent from the catalog gets the enter title, a
     * course whose package is not loaded yet gets the checking title, and a package with
     * unsupported capabilities also gets the enter title rather than a download title.
     */
    internal fun homeDownloadTitle(id: String): String {
        val row = catalog.find { item -> item.optString("id") == id } ?: return "进入课程"
        val downloaded = coursePackages["$id:${row.optInt("enrolledVersion")}"] ?: return "正在核对"
        if (downloaded.strings("capabilities").any { capability -> capability !in capabilities }) return "进入课程"
        return courseDownloads.title(downloaded)
    }

    /**
     * An unsupported course never asks for a download; otherwise a download is needed while the
     * package is not installed or is still being checked.
     */
    internal fun needsCourseDownload(): Boolean {
        if (unsupportedCourse().isNotEmpty()) return false
        val state = courseDownloads.state(course)
        return !state.installed || state.checking
    }

    /**
     * When the course is not ready, the user is told to finish the download and sent to the
     * "course" screen before false is returned.
     */
    internal fun requireCourseInstallation(): Boolean {
        val state = courseDownloads.state(course)
        if ((state.installed && !state.checking) || unsupportedCourse().isNotEmpty()) return true
        message = "请先完整下载课程。"
        screen = "course"
        update()
        return false
    }

    internal fun acceptParentCourseName(id: String, title: String, done: (Boolean) -> Unit) {
        // The context is captured so that a save result arriving after the context has changed is
        // dropped without calling done.
        val accountContext = context
        configurationEpoch += 1
        // The string round-trip gives a deep copy, so the live snapshot stays unchanged unless the
        // save succeeds.
        val nextSnapshot = JSONObject(snapshot.toString())
        nextSnapshot.objects("courses").filter { it.optString("courseID") == id }.forEach { course ->
            course.put("displayTitle", title.ifEmpty { null })
        }
        // The course's hash entry is set to null along with the title change.
        nextSnapshot.optJSONObject("courseHashes")?.put(id, null)
        val nextCatalog = catalog.map { course ->
            if (course.optString("id") != id) course else JSONObject(course.toString()).also {
                it.put("displayTitle", title.ifEmpty { null })
            }
        }
        // The archive is built from the edited copies and the current packages, so it reflects the
        // renamed course before anything is committed.
        val consistency = courseHomeArchive(
            nextSnapshot, nextCatalog, coursePackages.values, homePointsBalance, cachedCatalogDistribution
        )
        val payload = obj(
            "courseID" to id,
            "displayTitle" to title,
            "childIDs" to arr(
                profile.objects("children").map { it.optString("id") }
                    .filter { it.isNotEmpty() }.distinct()
            )
        )
        val body = obj(
            "scope" to scope,
            "value" to consistency.toString(),
            "clearParentChange" to true,
            "courseName" to payload
        )
        // On failure done(false) is called and no local state changes; on success the same edits
        // made to the copies are applied to the live snapshot in place.
        port.call("saveConfiguration", body) { result ->
            if (accountContext != context) return@call
            if (!result.optBoolean("ok")) {
                done(false)
                return@call
            }
            archiveSaved(consistency)
            catalog = nextCatalog
            snapshot.objects("courses").filter { it.optString("courseID") == id }.forEach { course ->
                course.put("displayTitle", title.ifEmpty { null })
            }
            snapshot.optJSONObject("courseHashes")?.put(id, null)
            done(true)
            update()
        }
    }

    internal fun acceptParentCourseStatus(
        courseID: String, entries: List<JSONObject>,
        coursePackage: JSONObject?, done: (Boolean) -> Unit
    ) {
        // All snapshot course entries for this courseID and its hash are removed, then the normal
        // configuration path runs with projectedArrangement set.
        val nextSnapshot = copyJSON(snapshot).also { value ->
            value.put(
                "courses",
                arr(snapshot.objects("courses").filterNot { it.optString("courseID") == courseID })
            )
            value.optJSONObject("courseHashes")?.put(courseID, null)
        }
        acceptParentConfiguration(
            nextSnapshot, entries, coursePackage,
            projectedArrangement = true, done = done
        )
    }

    internal fun acceptParentConfiguration(
        sync: JSONObject,
        entries: List<JSONObject>? = null,
        coursePackage: JSONObject? = null,
        confirmedPoints: Int? = null,
        projectedArrangement: Boolean = false,
        done: (Boolean) -> Unit
    ) {
        // A sync for a different child, or one missing its courses or tasks array, is rejected
        // with done(false) and nothing is saved.
        if (sync.optString("childID") != childID
            || sync.optJSONArray("courses") == null
            || sync.optJSONArray("tasks") == null) {
            done(false)
            return
        }
        val accountContext = context
        configurationEpoch += 1
        // Entries at enrolledVersion 0 or below are dropped; with no entries the current catalog
        // and cached distribution are kept, otherwise the current catalogDistribution value is
        // used.
        val payloadCatalog = entries?.filter { it.optInt("enrolledVersion") > 0 } ?: catalog
        val payloadDistribution = if (entries == null) cachedCatalogDistribution else catalogDistribution
        // A copy is changed so that the new package enters coursePackages only after the save
        // succeeds; it is keyed by its own "version" field to match catalog enrolledVersion keys.
        val payloadPackages = coursePackages.toMutableMap()
        coursePackage?.let { packageData ->
            payloadPackages["${packageData.optString("id")}:${packageData.optInt("version")}"] = packageData
        }
        val consistency = courseHomeArchive(
            sync, payloadCatalog, payloadPackages.values,
            confirmedPoints ?: homePointsBalance, payloadDistribution
        )
        val body = obj(
            "scope" to scope,
            "value" to consistency.toString(),
            "clearParentChange" to true
        )
        port.call("saveConfiguration", body) { result ->
            if (accountContext != context) return@call
            if (!result.optBoolean("ok")) {
                done(false)
                return@call
            }
            catalog = payloadCatalog
            cachedCatalogDistribution = payloadDistribution
            coursePackages.clear()
            coursePackages.putAll(payloadPackages)
            archiveSaved(consistency)
            confirmedPoints?.let { wallet = it }
            // A projected arrangement replaces the snapshot directly, bumps snapshotVersion and
            // clears lastDailyAttempt; otherwise the sync goes through acceptSnapshot and its
            // tasks are remembered.
            if (projectedArrangement) {
                snapshot = sync
                snapshotVersion += 1
                arrangementRefreshPending = true
                lastDailyAttempt = null
            } else {
                acceptSnapshot(sync)
                rememberTasks(sync.objects("tasks"))
            }
            homeReady = true
            syncingAnswers = false
            // done is called before the follow-up refresh and update.
            done(true)
            if (projectedArrangement) refreshDailyState() else refreshConfirmedState()
            update()
        }
    }

    private fun prepareHomePackages(
        courses: List<JSONObject>,
        current: (() -> Boolean)? = null,
        onFailure: (() -> Unit)? = null,
        done: () -> Unit
    ) {
        // Courses are handled one at a time, each step recursing on the rest of the list; if
        // current reports false the chain stops without calling done.
        if (current != null && !current()) return
        val course = courses.firstOrNull() ?: return done()
        val courseID = course.optString("id")
        val version = course.optInt("enrolledVersion")
        val key = "$courseID:$version"
        // A package already in memory is only refreshed for downloads, with no load or fetch.
        if (coursePackages[key] != null) {
            courseDownloads.refresh(coursePackages[key]!!)
            prepareHomePackages(courses.drop(1), current, onFailure, done)
            return
        }
        // Try the locally saved package first, then download it from the server.
        local("load", obj("scope" to scope, "key" to "course:$key"), current = current, onFailure = onFailure) { cached ->
            val loaded = parseSaved(cached)
            // A saved copy is used only if it is not a course directory and its id and version
            // match; otherwise the package is fetched from the server.
            if (isCourseDirectory(loaded) || loaded.optString("id") != courseID || loaded.optInt("version") != version) {
                authorized("courses/$courseID/package?childID=$childID", null) { response ->
                    if (current != null && !current()) return@authorized
                    val document = decoded(response)
                    val status = response.optInt("status")
                    // A non-2xx status, a directory, or an id or version mismatch skips this
                    // course without calling onFailure, and the chain moves on.
                    if (status !in 200..299 || isCourseDirectory(document)
                        || document.optString("id") != courseID || document.optInt("version") != version) {
                        prepareHomePackages(courses.drop(1), current, onFailure, done)
                        return@authorized
                    }
                    // The package is kept in memory before the save finishes; residency is marked
                    // and bodies trimmed only after the save callback runs.
                    coursePackages[key] = document
                    courseDownloads.refresh(document)
                    local(
                        "save",
                        obj("scope" to scope, "key" to "course:$key", "value" to document.toString()),
                        current = current,
                        onFailure = onFailure
                    ) {
                        courseResidency.backed(key)
                        if (!isParentTrial()) trimCourseBodies()
                        prepareHomePackages(courses.drop(1), current, onFailure, done)
                    }
                }
            } else {
                // A parent trial keeps the full saved package, while other sessions keep only its
                // courseDirectory form.
                coursePackages[key] = if (isParentTrial()) loaded else loaded.courseDirectory()
                courseResidency.backed(key)
                courseDownloads.refresh(coursePackages[key]!!)
                prepareHomePackages(courses.drop(1), current, onFailure, done)
            }
        }
    }

    private fun refreshBaseline(current: () -> Boolean = { true }) {
        // The task id and revision are captured before the asynchronous read so that the result
        // can be checked against the task as it is when the read returns.
        val taskID = task.optString("id")
        val revision = task.optInt("revision")
        readLearningSnapshot(current) { _, root ->
            if (root != null && current() && task.optString("id") == taskID
                && task.optInt("revision") == revision && !busy && !pending) {
                acceptSnapshot(root)
                rememberTasks(snapshot.objects("tasks"))
                update()
                // After the home state is saved, course learning is refreshed without stopping
                // playback.
                saveHome(onSaved = { refreshCourseLearning(stopPlayback = false) })
            }
        }
    }
}
