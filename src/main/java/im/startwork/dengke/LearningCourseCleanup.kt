/*
 * Runs a check-then-confirm flow that deletes one course's downloaded files from the parent course
 * maintenance page. open and ask both call read, which asks native code for the storage size; ask
 * also builds a confirmation notice, and confirm passes it on to courseDownloads.clearFiles. An
 * async reply is dropped unless its generation or operation counter still matches. Updates also
 * require that the owner and selected course captured at the start are unchanged. Reads and
 * confirmations bump version and notify the controller through changed.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningCourseCleanup(
    private val model: LearningController,
    private val library: LearningParentLibrary,
    private val port: NativePort
) {
    // 结果只对发起时的所有者和当前选中的课程有效。
    var version = 0
        private set
    private var generation = 0
    private var operation = 0
    private var owner = ""
    private var courseID = ""

    var bytes: Long? = null
        private set
    var reading = false
        private set
    var busy = false
        private set
    var notice = ""
        private set
    var confirmation: LearningNotice? = null
        private set

    /**
     * True only when the loaded detail's id equals the selected id and courseInstallAssets returns
     * a non-empty result for it.
     */
    val available: Boolean
        get() = library.detail?.takeIf { it.optString("id") == library.selectedID }
            ?.let { courseInstallAssets(it)?.isNotEmpty() == true } == true

    val summary: String
        get() = bytes?.let { if (it == 0L) "暂无可清理的下载文件" else "预计释放 ${formatBytes(it)}" }
            ?: if (reading) "正在计算可释放空间…" else "空间暂未核对，请重试"

    private fun changed() {
        version++
        model.parentChanged()
    }

    /**
     * A storage reply counts only if no newer read has started and the owner, course, access and
     * page still match what was captured when it began.
     */
    private fun current(id: Int): Boolean {
        return id == generation && owner == model.rewardOwner
            && courseID == library.selectedID
            && model.parent.hasAccess && model.parent.page == "parentCourseMaintenance"
    }

    /**
     * Bumping generation makes any pending storage reply stale; a pending clearFiles reply is
     * checked against operation instead, so this does not affect it.
     */
    fun suspend() {
        generation++
        reading = false
        confirmation = null
    }

    fun reset() {
        suspend()
        // Bumping operation also orphans a pending clearFiles reply, so busy cannot be cleared
        // after the reset.
        operation++
        busy = false
        owner = ""
        courseID = ""
        bytes = null
        notice = ""
        version++
    }

    fun open() {
        if (!model.parent.hasAccess || model.parent.page != "parentCourseMaintenance"
            || !available || busy
        ) {
            return
        }
        suspend()
        owner = model.rewardOwner
        courseID = library.selectedID
        bytes = null
        notice = ""
        read(false)
    }

    private fun input(): JSONObject = obj(
        "scope" to model.rewardScope,
        "courseID" to courseID,
        "maxVersion" to model.courseFilesMaxVersion(
            courseID,
            library.selected?.optInt("version") ?: 1
        )
    )

    fun ask() {
        if (!available || reading || busy || !library.canChange
            || !model.parent.allowed() || model.parent.page != "parentCourseMaintenance"
        ) {
            return
        }
        owner = model.rewardOwner
        courseID = library.selectedID
        read(true)
    }

    private fun read(ask: Boolean) {
        val id = ++generation
        reading = true
        notice = ""
        confirmation = null
        changed()
        port.call("courseFilesStorage", input()) { result ->
            if (!current(id)) return@call
            reading = false
            // A missing or negative byte count is treated as a failure, so bytes stays null and
            // summary asks for a retry.
            if (!result.optBoolean("ok") || result.optLong("bytes", -1L) < 0L) {
                bytes = null
                notice = "暂时无法核对下载文件，请重试。"
            } else {
                bytes = result.optLong("bytes")
                // canChange is checked again because it may have changed while the reply was
                // pending.
                if (ask && library.canChange) {
                    val title = library.selected?.let(::parentCourseTitle).orEmpty()
                    confirmation = LearningNotice(
                        "将停止《${title}》的下载，并删除这台设备上已下载的课程文件。${summary}。学习进度、成绩和积分不变；再次学习时需重新下载。",
                        "清理本机下载？",
                        "清理课程文件",
                        "取消",
                        true
                    )
                }
            }
            changed()
        }
    }

    fun cancel(expected: LearningNotice) {
        // Identity comparison, so only the exact notice object that was shown can be dismissed.
        if (confirmation === expected) {
            confirmation = null
            changed()
        }
    }

    fun confirm(expected: LearningNotice) {
        if (confirmation !== expected || !current(generation) || !library.canChange
            || !model.parent.allowed() || model.isParentTrial
        ) {
            return
        }
        confirmation = null
        busy = true
        notice = ""
        // The reply clears busy whenever operation and owner still match, but it updates bytes and
        // notice only if this read generation is still current.
        val id = generation
        val operationID = ++operation
        val childOwner = owner
        val payload = input()
        changed()
        model.courseDownloads.clearFiles(courseID, payload) { result ->
            if (operationID != operation || childOwner != model.rewardOwner) return@clearFiles
            busy = false
            if (current(id)) {
                // On success no downloaded bytes remain; on failure the size is unknown, which
                // forces a new check.
                bytes = if (result.optBoolean("ok")) 0L else null
                notice = if (result.optBoolean("ok")) {
                    "已清理本机下载。学习进度、成绩和积分不变。"
                } else {
                    "清理未完成，请重新核对后重试。学习记录仍保留。"
                }
            }
            changed()
        }
    }

    private fun formatBytes(value: Long): String {
        val unit = listOf(1_000_000_000L to "GB", 1_000_000L to "MB", 1_000L to "KB")
            .firstOrNull { value >= it.first }
            ?: (1L to "字节")
        // tenths truncates rather than rounds: 1,550,000 picks MB, tenths 15, shown as "1.5 MB";
        // 2,000,000 gives "2 MB"; values under 1000 use 字节 with no decimal.
        val tenths = value * 10 / unit.first
        val number = if (unit.first == 1L || tenths % 10 == 0L) {
            "${tenths / 10}"
        } else {
            "${tenths / 10}.${tenths % 10}"
        }
        return "$number ${unit.second}"
    }
}
