/*
 * Drives a course-update drawer for one child's course. open copies the selected catalog entry,
 * and prepare asks for an update preview, which may raise a confirmation. install then downloads
 * the new version part by part and hands it to the library through saveUpdate. Every asynchronous
 * step captures generation and drops its callback once reset has bumped it or the drawer is no
 * longer visible, so late responses never touch a newer session. Snoozing stores the offered
 * version in the reminders object, which wantsAttention checks so that version stops prompting;
 * changed() re-posts the library's notice after each state change.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class LearningCourseUpdate(
    private val model: LearningController,
    private val library: LearningParentLibrary
) {
    var entry: JSONObject? = null; private set
    var working = false; private set
    var progress = ""; private set
    var notice = ""; private set
    var confirmation: LearningNotice? = null; private set
    var expanded = false; private set
    /**
     * Bumped by reset; callbacks compare their captured value with it through current to ignore
     * responses from an earlier session.
     */
    private var generation = 0
    /**
     * owner and page record the reward owner and parent page at open time; visible turns false
     * once either differs, hiding the drawer after a learner or page switch.
     */
    private var owner = ""
    private var page = ""
    private var preview: JSONObject? = null

    val visible: Boolean
        get() = entry != null && owner == model.rewardOwner && model.parent.hasAccess && page == model.parent.page

    /**
     * True when the target equals the enrolled version, meaning today's tasks are replaced at the
     * same version rather than upgraded; it selects the confirmation wording.
     */
    val replacesToday: Boolean
        get() = entry?.let { it.optInt("version") == it.optInt("enrolledVersion") } ?: false

    val supported: Boolean
        get() = entry?.let { catalogUnavailable(it).isEmpty() } ?: false

    /**
     * A strictly newer version earns a prompt only after reminders have loaded and this exact
     * version has not been snoozed; while reminders are still loading, the entry counts as quiet
     * instead.
     */
    fun wantsAttention(entry: JSONObject): Boolean = entry.optInt("version") > entry.optInt("enrolledVersion") &&
            available(entry) && catalogUnavailable(entry).isEmpty() &&
            library.updateReminders.ready && !library.updateReminders.contains(entry)

    fun quiet(entry: JSONObject): Boolean = entry.optInt("version") > entry.optInt("enrolledVersion") &&
            !wantsAttention(entry)

    val canSnooze: Boolean
        get() = visible && entry?.let { wantsAttention(it) } == true && !working &&
                confirmation == null && !library.updateReminders.saving

    /**
     * Stores the current target version as snoozed: success closes the drawer, while failure keeps
     * it open with a retry notice. The generation check drops a result that arrives after the
     * drawer was reset.
     */
    fun snooze() {
        val version = entry ?: return
        if (!canSnooze || !model.parent.allowed()) return
        val id = generation
        library.updateReminders.save(version) { ok ->
            if (!current(id)) return@save
            if (ok) close() else {
                notice = "暂不更新的选择尚未保存，请重试。"
                changed()
            }
        }
    }

    val unsupportedReason: String
        get() = entry?.let(::courseUpdateUnavailableReason).orEmpty()

    private fun changed() {
        library.configurationNotice(library.notice)
    }

    /**
     * Offered only when already enrolled and the target is not older. Example: enrolled 3 and
     * target 4 give true at once. Enrolled 3 and target 3 need a snapshot task of this course with
     * a version below 3, not reset, and either from today's learning day or not complete.
     */
    fun available(entry: JSONObject): Boolean {
        val enrolled = entry.optInt("enrolledVersion")
        val target = entry.optInt("version")
        if (enrolled <= 0 || target < enrolled) return false
        // At the same version, only an older, non-reset task from today or not yet complete is worth offering.
        if (target <= enrolled) return objects(model.snapshot, "tasks").any { task ->
            task.optString("courseID") == entry.optString("id") &&
                task.optInt("version") < target &&
                !task.optBoolean("isReset") &&
                (task.optString("day") == model.learningDay() ||
                    task.optString("phase") != "complete")
        }
        return true
    }

    fun open() {
        val version = library.selected ?: return
        if (!library.canChange || !available(version) || !model.parent.allowed()) return
        // The entry is copied through a JSON round trip so later changes to library.selected do
        // not alter the drawer's target; reset runs first so pending callbacks from a previous
        // session are invalidated.
        reset(); entry = JSONObject(version.toString()); owner = model.rewardOwner; page = model.parent.page; changed()
    }

    fun reset() {
        generation++; entry = null; working = false; confirmation = null
        preview = null; notice = ""; progress = ""; expanded = false
    }

    fun expand() {
        if (!visible || expanded) return
        expanded = true; changed()
    }

    fun close() { reset(); changed() }

    /**
     * Only clears state; unlike close and suspend, it does not call changed.
     */
    fun navigationChanged(next: String) {
        if (entry != null && next != page) reset()
    }

    fun suspend() { if (entry != null) { reset(); changed() } }
    private fun current(id: Int) = id == generation && visible
    private fun failed(message: String) { working = false; progress = ""; notice = message; changed() }

    /** Asks the controller whether local answers allow a course update; otherwise reports why. */
    private fun readyForAnswers(): Boolean {
        val courseID = entry?.optString("id") ?: return false
        if (model.prepareCourseUpdate(courseID)) return true
        failed("请先同步本机作答并处理进度冲突，再更新课程。原始答案已保留。")
        return false
    }

    /**
     * Refuses while a request, a reminder save or a confirmation is pending, or when the catalog
     * does not support the entry; readyForAnswers posts its own failure notice when local answers
     * block the update.
     */
    fun prepare() {
        val version = entry ?: return
        if (!visible || working || library.updateReminders.saving || confirmation != null ||
            !supported || !library.canChange ||
            !model.parent.allowed() || !readyForAnswers()
        ) return
        val id = generation; val courseID = version.optString("id")
        val targetVersion = version.optInt("version")
        working = true; notice = ""; progress = "正在准备更新…"; changed()
        model.parentHTTP("courses/$courseID/update-preview", obj(
            "childID" to model.childID, "version" to targetVersion,
            "capabilities" to arr(LearningController.capabilities)
        )) { response ->
            // Completion may arrive after the drawer closed or the learner changed.
            if (!current(id)) return@parentHTTP
            val body = decode(response); val status = response.optInt("status")
            // The drawer shows one target, so a preview for another course,
            // learner or version is not installable.
            val currentPreview = status in 200..299 && body.optString("courseID") == courseID &&
                body.optString("childID") == model.childID &&
                body.optInt("version") == targetVersion &&
                body.optString("previewID").matches(Regex("[a-f0-9]{64}")) &&
                body.optInt("taskCount", -1) >= 0 && body.optInt("submittedCount", -1) >= 0 &&
                body.optLong("withdrawnPoints", -1) >= 0 &&
                body.optBoolean("requiresConfirmation") == (body.optInt("submittedCount") > 0)
            if (!currentPreview) {
                failed(body.optString("error").ifEmpty { "更新范围暂未核对，请重试。" })
            } else { preview = body
                if (body.optBoolean("requiresConfirmation")) {
                    working = false; progress = ""
                    val refund = body.optLong("withdrawnPoints")
                    confirmation = LearningNotice(
                        "今天这门课的 ${body.optInt("taskCount")} 组题（包括之前没做完、今天接着做的）" +
                            "会换成新版，已经答过的要从头再做一遍。" +
                            (if (refund > 0) "这些题已得的 $refund 分会从积分里扣回。" else "已得积分不变。") +
                            "以前做完的内容不受影响，答题记录都会保留。",
                        if (replacesToday) "换新题，今天的题重新做？" else "升级后，今天的题重新做？",
                        if (replacesToday) "换题，今天重做" else "升级，今天重做", "取消", true
                    ); changed()
                } else install(false)
            }
        }
    }

    /**
     * The identity comparison means a dismiss from an outdated dialog cannot clear a newer
     * confirmation.
     */
    fun cancelConfirmation(expected: LearningNotice) {
        if (confirmation === expected) { confirmation = null; preview = null; changed() }
    }

    /**
     * Only the dialog instance currently shown can confirm; confirming installs with rebuild true,
     * which is sent as rebuildAnswered.
     */
    fun confirm(expected: LearningNotice) {
        if (confirmation !== expected || !visible || !model.parent.allowed()) return
        confirmation = null; install(true)
    }

    /**
     * Needs both the entry and an accepted preview. courseInstallParts splits the install response
     * into parts, and each part is fetched in order. After the last part, finish obtains an
     * operation ID and calls saveUpdate with the preview ID and rebuild flag, then closes.
     */
    private fun install(rebuild: Boolean) {
        val version = entry ?: return; val snapshot = preview ?: return
        if (!visible || !readyForAnswers()) return
        working = true; progress = "正在下载更新…"; changed(); val id = generation
        val courseID = version.optString("id"); val targetVersion = version.optInt("version")
        model.parentHTTP("courses/$courseID/install?version=$targetVersion", null) { response ->
            if (!current(id)) return@parentHTTP
            val body = decode(response); val parts = courseInstallParts(body, courseID, targetVersion)
            if (response.optInt("status") !in 200..299 || parts == null) {
                failed("暂时无法下载新版课程，请稍后重试。原课程仍可继续学习。"); return@parentHTTP
            }
            val course = body.optJSONObject("course")!!
            fun finish() {
                if (!current(id) || !readyForAnswers()) return
                // readyForAnswers is checked again before and after fetching the operation ID, so
                // a change in local answers during the downloads or the UUID request stops the
                // save.
                progress = "正在准备更新…"; changed(); model.parentUUID { operation ->
                    if (!current(id)) return@parentUUID
                    // An operation ID that is not 16 to 80 letters, digits or hyphens is rejected
                    // rather than sent.
                    if (!operation.matches(Regex("[a-zA-Z0-9-]{16,80}"))) {
                        failed("操作尚未保存，请重试。"); return@parentUUID
                    }
                    if (!readyForAnswers()) return@parentUUID
                    working = false
                    library.saveUpdate(obj(
                        "childID" to model.childID, "version" to targetVersion,
                        "capabilities" to arr(LearningController.capabilities),
                        "applyToday" to true, "previewID" to snapshot.optString("previewID"),
                        "rebuildAnswered" to rebuild, "operationID" to operation), course); close()
                }
            }
            // Recurses through parts one at a time, and part equal to parts.size means every part
            // was installed. parentInstallPart also receives a lambda that reports whether this
            // session is still current.
            fun download(part: Int) {
                if (!current(id)) return
                if (part == parts.size) { finish(); return }
                model.parentInstallPart(courseID, targetVersion, parts[part], { current(id) }, {}) { ok ->
                    if (!current(id)) return@parentInstallPart
                    if (ok.optBoolean("ok")) download(part + 1)
                    else failed("新版课程下载未完成，请重试。原课程仍可继续学习。")
                }
            }
            download(0)
        }
    }

    /**
     * A missing or malformed body yields an empty object, which then fails the preview or install
     * checks instead of throwing.
     */
    private fun decode(response: JSONObject) = runCatching { JSONObject(response.optString("body")) }.getOrElse { obj() }
}
