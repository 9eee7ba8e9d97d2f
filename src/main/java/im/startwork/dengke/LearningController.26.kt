/*
 * Loads course packages and keeps the challenge-choice menu in step with the open course.
 * openCourseContent looks for the catalog's enrolled version in three places in turn: the
 * in-memory map, then local storage, then the server. Server data is saved locally before
 * acceptCourse installs it. Each asynchronous step records the context and navigation counter when
 * it starts and drops its result if either has changed, so a late reply cannot overwrite a newer
 * screen. Menu refreshes record the owner, the uptime request and the identity of the choices list
 * in the same way. courseState and recentTasks build views from the shared snapshot and course
 * without changing either.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningController {
    private var busy = false
    /**
     * Course copy that matches the version of the last challenge-choices payload. It is null when
     * no package for that version was found, and only then does readFrozenChoiceCourse try to
     * fetch one.
     */
    private var choiceInputCourse: JSONObject? = null
    private var knownTaskRevision = 0
    private var lessonPageReturn: LessonPageReturn? = null
    /**
     * Incremented on every course open. Async callbacks compare a captured copy against it to
     * detect that a newer navigation has replaced them.
     */
    private var navigationVersion = 0
    private var snapshotVersion = 0
    private var trialSession: LearningTrialSession? = null
    private var uptimeRequest = 0
    private val courseDownloads: LearningCourseDownloads
    private var taskReturn = "courses"
    private var supplementalLessonID = ""
    private var childID = ""
    private var screen = "courses"
    private var catalog: List<JSONObject> = emptyList()
    private var choices: List<JSONObject> = emptyList()
    private var choiceLesson: JSONObject = obj()
    private var snapshot: JSONObject = obj()
    private var course: JSONObject = obj()
    /**
     * Keyed as "id:version", for example "c1:3". acceptCourse writes every accepted package here,
     * and rememberLessonChoices looks up older versions by the same key.
     */
    private val coursePackages: MutableMap<String, JSONObject>
    private val courseResidency = CourseResidency()
    private var activityTasks: List<JSONObject> = emptyList()
    private var activityContinuation = ""
    private var selectedLessonID = ""
    private var selectedVocabularyActivity = "new"
    private var foreground = true

    private fun openCourseContent(id: String) {
        stopSpeech()
        // Leaving a lesson page restores the lesson that was selected before it, and this must
        // happen before the return marker is cleared.
        lessonPageReturn?.let { selectedLessonID = it.previousLessonID }
        lessonPageReturn = null
        // Bumping this makes any course load still running from an earlier open stale.
        navigationVersion += 1
        taskReturn = "course"
        supplementalLessonID = ""
        // Per-course activity state is kept only when the same course id is reopened.
        if (id != course.optString("id")) {
            activityTasks = emptyList()
            activityContinuation = ""
            selectedLessonID = ""
            selectedVocabularyActivity = "new"
        }
        val summary = catalog.firstOrNull { it.optString("id") == id }
        val version = summary?.optInt("enrolledVersion") ?: 0
        // A missing catalog entry yields 0 here, so an unknown course fails the same way as an
        // unenrolled one.
        if (version <= 0) {
            fail("课程信息已变化，请返回首页刷新后重试。")
            return
        }
        // These captured values are what every later callback checks through
        // isCourseRequestCurrent.
        val openedContext = context
        val openedNavigation = navigationVersion
        val openedScope = scope
        // For example, id "c1" at version 3 gives "c1:3", stored locally under "course:c1:3".
        val key = "$id:$version"
        // A package already held in memory is reused without touching local storage.
        coursePackages[key]?.takeIf { isCourseValid(id, version, it) }
            ?.let { return acceptCourse(key, id, openedContext, openedNavigation, it) }
        local(
            "load",
            obj(
                "scope" to openedScope,
                "key" to "course:$key",
            ),
            onFailure = { isCourseRequestCurrent(openedContext, openedNavigation) },
            onValue = { saved ->
                val cached = parseSaved(saved)
                if (isCourseValid(id, version, cached)) {
                    courseResidency.backed(key)
                    acceptCourse(key, id, openedContext, openedNavigation, cached, localBackup = true)
                    return@local
                }
                request(
                    path = "courses/$id/package?childID=$childID",
                    onFailure = { isCourseRequestCurrent(openedContext, openedNavigation) },
                ) { data ->
                    if (!isCourseValid(id, version, data)) {
                        fail("课程版本已变化，请返回首页刷新后重试。")
                        return@request
                    }
                    // The catalog is read again after the network round trip, because it may have
                    // been refreshed with a different enrolled version while the request was
                    // running.
                    if (catalog.firstOrNull { item -> item.optString("id") == id }?.optInt("enrolledVersion") != version) {
                        fail("课程版本已变化，请返回首页刷新后重试。")
                        return@request
                    }
                    // acceptCourse runs only from the save's success callback, so a server package
                    // is shown only once it has been written locally.
                    local(
                        "save",
                        obj(
                            "scope" to openedScope,
                            "key" to "course:$key",
                            "value" to data.toString(),
                        ),
                        onFailure = { isCourseRequestCurrent(openedContext, openedNavigation) },
                        onValue = {
                            courseResidency.backed(key)
                            acceptCourse(key, id, openedContext, openedNavigation, data)
                        },
                    )
                }
            },
        )
    }

    /**
     * True only if neither the context nor navigationVersion has moved since they were captured.
     */
    private fun isCourseRequestCurrent(
        openedContext: String,
        openedNavigation: Int,
    ): Boolean =
        openedContext == context && openedNavigation == navigationVersion

    /**
     * Rejects directory-shaped data and any mismatch of id or version. A missing version reads as
     * 0, which never equals the positive version openCourseContent requires.
     */
    private fun isCourseValid(courseID: String, version: Int, value: JSONObject): Boolean =
        !isCourseDirectory(value) &&
            value.optString("id") == courseID &&
            value.optInt("version") == version

    private fun acceptCourse(
        key: String,
        courseID: String,
        openedContext: String,
        openedNavigation: Int,
        value: JSONObject,
        localBackup: Boolean = false,
    ) {
        if (!isCourseRequestCurrent(openedContext, openedNavigation)) return
        // This is a reference comparison, so reusing the same object from coursePackages skips
        // releasing practice memory.
        if (course !== value) {
            releaseCoursePracticeMemory()
        }
        course = value
        coursePackages[key] = value
        courseResidency.opened(key)
        trimCourseBodies()
        // localBackup is true only on the path where the package came from local storage.
        courseDownloads.refresh(course, localBackup)
        screen = "course"
        busy = false
        loadCourseLearning()
        update()
        warmQuestionContent(courseID)
    }

    fun unsupportedCourse(): List<String> =
        strings(course, "capabilities").filterNot { it in capabilities }

    fun courseState(id: String = course.optString("id")): JSONObject {
        val saved = objects(snapshot, "courses").firstOrNull { it.optString("courseID") == id }
            ?: return obj()
        // Without a current daily snapshot, the entry is deep-copied through its string form, its
        // daily fields are nulled and nothing is unlocked. The snapshot itself is left unchanged.
        if (!hasCurrentDailySnapshot) {
            return JSONObject(saved.toString()).apply {
                put("reviewStatus", null)
                put("speedrunStatus", null)
                put("vocabularyStatus", null)
                put("scoringDay", null)
                put("lessonMaximums", null)
                put("unlockedLessonIDs", arr(emptyList()))
            }
        }
        // Applies only to a trial with a student experience, a selected lesson and a non-null
        // draft. In every other case the saved entry is returned as it is.
        trialSession?.takeIf { it.studentExperience && selectedLessonID.isNotEmpty() }
            ?.draft
            ?: return saved
        return copyJSON(saved).apply {
            put("unlockedLessonIDs", arr(listOf(selectedLessonID)))
            // For example, with lessons a, b and c and b selected, b is unlocked and [a, c] are
            // listed as prerequisites.
            put(
                "trialPrerequisiteLessonIDs",
                arr(objects(course, "lessons").map { it.optString("id") }.filterNot { it == selectedLessonID }),
            )
            put("learningSettings", obj(
                "startLessonID" to selectedLessonID,
                "lockFollowingLessons" to false,
            ))
        }
    }

    /**
     * Must match both the course and today's learningDay. Returns null when no entry matches.
     */
    fun dailyScore(id: String = course.optString("id")): JSONObject? =
        objects(snapshot, "dailyScores").firstOrNull {
            it.optString("courseID") == id &&
                it.optString("day") == learningDay()
        }

    fun recentTasks(): List<JSONObject> {
        val courseID = course.optString("id")
        val seenGroups = mutableSetOf<String>()
        // The list is reversed so the newest entry in each group wins. Vocabulary tasks are
        // grouped by activityKey and other tasks by id, and Set.add returns false for a repeat.
        // For example, [v1(k), t2, v3(k)] becomes v3, t2, with v1 dropped, and then at most 10
        // remain.
        return projectedTasks()
            .filter { it.optString("courseID") == courseID }
            .reversed()
            .filter { item ->
                val key = if (item.optString("kind") == "vocabulary") {
                    activityKey(item)
                } else {
                    item.optString("id")
                }
                seenGroups.add(key)
            }
            .take(10)
    }

    private fun rememberLessonChoices(
        lesson: JSONObject,
        payload: JSONObject,
        available: List<JSONObject>,
    ) {
        choices = available
        val payloadVersion = payload.optInt("version")
        val currentVersion = course.optInt("version")
        // Picks the course source for the payload's version in this order: a copy of the current
        // course if the versions match; otherwise the existing frozen copy if its id and version
        // fit; otherwise a copy of the cached package. If none applies, the result is null.
        choiceInputCourse = when {
            payloadVersion == currentVersion -> copyJSON(course)
            choiceInputCourse?.takeIf {
                it.optString("id") == course.optString("id") &&
                    it.optInt("version") == payloadVersion
            } != null -> choiceInputCourse
            else -> coursePackages["${course.optString("id")}:$payloadVersion"]
                ?.let { copyJSON(it) }
        }
        // Falls back to the passed lesson when there is no source or the source lacks that lesson.
        choiceLesson = choiceInputCourse?.let { source ->
            objects(source, "lessons").firstOrNull { it.optString("id") == lesson.optString("id") }
        } ?: lesson
    }

    private fun readFrozenChoiceCourse(version: Int, available: List<JSONObject>) {
        val courseID = course.optString("id")
        // Fetches only when the payload's version differs from the open course's version and no
        // frozen copy was found for it.
        if (isParentTrial() || version <= 0 || version == course.optInt("version") ||
            choiceInputCourse != null
        ) return
        val owner = challengeMenuOwner()
        val lessonID = choiceLesson.optString("id")
        fun isCurrent(): Boolean =
            screen == "choices" && !busy && choices === available && challengeMenuOwner() == owner

        // Returns false if the request is stale, the id or version is wrong, or the lesson is
        // absent. Local storage is tried first, and the network is tried only when that fails.
        fun accept(value: JSONObject): Boolean {
            if (!isCurrent() || value.optString("id") != courseID || value.optInt("version") != version) {
                return false
            }
            val lesson = objects(value, "lessons").firstOrNull { it.optString("id") == lessonID }
                ?: return false
            choiceInputCourse = value
            choiceLesson = lesson
            update()
            return true
        }
        readLocalCoursePackage(courseID, version) { saved ->
            if (!isCurrent() || accept(parseSaved(saved))) return@readLocalCoursePackage
            authorized(
                path = "courses/$courseID/install?version=$version",
                body = null,
                onFailure = { isCurrent() },
            ) installed@{ response ->
                val status = response.optInt("status")
                if (status !in 200..299 || !isCurrent()) return@installed
                val payload = decoded(response)
                // A null result from courseInstallParts ends the attempt without accepting the
                // course.
                courseInstallParts(payload, courseID, version)
                    ?: return@installed
                payload.optJSONObject("course")?.let { accept(it) }
            }
        }
    }

    private fun refreshLessonChoiceTasks(available: List<JSONObject>) {
        // Runs only when at least one choice is linked to a task.
        if (isParentTrial() || available.none { it.optString("taskID").isNotEmpty() }) return
        val owner = challengeMenuOwner()
        val openedSnapshot = snapshotVersion
        val taskRevision = knownTaskRevision
        val uptime = uptimeRequest
        // The predicate compares against values captured now. A change in foreground, uptime
        // request, screen, choices identity, owner, snapshot or task revision makes it false.
        refreshBaseline {
            foreground &&
                uptime == uptimeRequest &&
                screen == "choices" &&
                choices === available &&
                challengeMenuOwner() == owner &&
                snapshotVersion == openedSnapshot &&
                knownTaskRevision == taskRevision
        }
    }

    private fun refreshFixedChallengeMenu() {
        val owner = challengeMenuOwner()
        val uptime = uptimeRequest
        val oldChoices = choices
        val lesson = choiceLesson
        // With no lesson id, no request is sent.
        val lessonID = lesson.optString("id").takeIf(String::isNotEmpty) ?: return
        fun isCurrent(): Boolean =
            foreground &&
                uptime == uptimeRequest &&
                screen == "choices" &&
                !busy &&
                choices === oldChoices &&
                challengeMenuOwner() == owner
        authorized(
            path = "challenge-choices",
            body = obj(
                "childID" to childID,
                "courseID" to course.optString("id"),
                "lessonID" to lessonID,
            ),
            onFailure = { isCurrent() },
        ) { response ->
            if (!isCurrent()) return@authorized
            val status = response.optInt("status")
            if (status !in 200..299) return@authorized
            val payload = decoded(response)
            // A payload with a non-positive version or no choices array is ignored and the old
            // menu stays. An empty array is accepted.
            if (
                payload.optInt("version") <= 0 ||
                    payload.optJSONArray("choices") == null
            ) return@authorized
            val generated = objects(payload, "choices")
            rememberLessonChoices(lesson, payload, generated)
            // An empty menu shows the server's message if there is one, and otherwise a fixed
            // fallback text.
            val stableMessage = when {
                generated.isNotEmpty() -> ""
                payload.optString("message").isNotEmpty() -> payload.optString("message")
                else -> "今天没有可开始的挑战，可以先学一学。"
            }
            setMessage(stableMessage)
            update()
            // Both follow-ups check choices === generated, so they must run after
            // rememberLessonChoices has stored the list.
            refreshLessonChoiceTasks(generated)
            readFrozenChoiceCourse(payload.optInt("version"), generated)
        }
    }

}
