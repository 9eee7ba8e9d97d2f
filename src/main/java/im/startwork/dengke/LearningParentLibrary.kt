/*
 * The parent's course library: the family's courses for the current child ("courses?childID=")
 * with the snapshot that goes with them, the selected course and its detail (its package), the
 * catalog of courses to add, the choice menus of the course pages, and every save that changes a
 * course. The course pages' own parts (configuration, contents, editing, sharing, update,
 * maintenance, assignments, import, authoring) hang off it and call back into it. Every reply is
 * checked against the owner and revision taken when it was sent.
 *
 * The functions below build display text for parent-facing course entries from JSON: a title with
 * fallbacks, a category label, a word or lesson count, and a deletion confirmation notice. Each
 * function reads only its arguments and keeps no state.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.layout.Frame
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

fun parentCourseTitle(entry: JSONObject): String = entry.optString("displayTitle")
    .ifEmpty { entry.optJSONObject("enrolledContent")?.optString("title").orEmpty() }
    .ifEmpty { entry.optString("title") }

fun parentCourseCategory(entry: JSONObject): String {
    if (entry.optJSONObject("publicBank") == null) {
        // Entries without publicBank are bucketed by their first catalog grade, e.g. grade 7 falls
        // past 6 and within 9, giving 初中; with no grade they fall through to keyword matching.
        catalogGrades(entry).firstOrNull()?.let { grade ->
            return when {
                grade <= 6 -> "小学"
                grade <= 9 -> "初中"
                else -> "高中"
            }
        }
    }
    val bank = entry.optJSONObject("publicBank")
    // Lowercasing lets English keywords match in any case; branches are tried in order, so a title
    // containing both 图解 and 四级 yields 图解词汇.
    val title = "${entry.optString("title")} ${bank?.optString("grade").orEmpty()}".lowercase()
    val category = bank?.optString("category").orEmpty()
    return when {
        "图解" in title || "word atlas" in title -> "图解词汇"
        category == "textbook" || "time zones" in title || "教材同步" in title -> "教材同步"
        category in listOf("cet4", "cet6", "exam") || listOf(
            "四级", "六级", "cet4", "cet6", "cet-4", "cet-6", "雅思", "托福", "ielts", "toefl"
        ).any { it in title } -> "考试"
        category == "elementary" || "小学" in title -> "小学"
        "初中" in title -> "初中"
        "高中" in title -> "高中"
        else -> "其他"
    }
}

fun ownCourseDeletionNotice(title: String): LearningNotice = LearningNotice(
    "课程将从本家庭所有学员的列表移除，学习记录和积分会保留。已添加的亲友可继续学习。",
    "删除《$title》？",
    "删除课程",
    "取消",
    true
)

fun parentCourseMetric(entry: JSONObject, enrolled: Boolean): String {
    // For enrolled entries enrolledContent wins, falling back to the entry itself when absent.
    val content = if (enrolled) entry.optJSONObject("enrolledContent") ?: entry else entry
    return if (content.optString("mode") == "vocabulary") {
        "${content.optInt("studyItemCount")} 个单词"
    } else {
        "${content.optInt("lessonCount")} 课时"
    }
}

// Counts code points by skipping the low half of each surrogate pair.
fun String.codePointCount(): Int = indices.count { !this[it].isLowSurrogate() }

class LearningParentLibrary(private val model: LearningController, private val port: NativePort) {
    /** A picker shown over a course page; kind says who answers it ("configuration:…", "status:…"). */
    class ChoiceMenu(
        val kind: String,
        val title: String,
        val options: List<MenuOption>,
        val anchor: Frame?,
        val owner: String,
        val page: String,
        val courseID: String,
    )

    class MenuOption(
        val id: String,
        val title: String,
        val subtitle: String = "",
        val icon: String? = null,
        val selected: Boolean = false,
        val enabled: Boolean = true,
        val prominent: Boolean = false,
    )

    /** A save that did not come back for sure; retry sends the same request again. */
    class Pending internal constructor(val path: String, val body: JSONObject, val label: String, internal val done: (JSONObject) -> Unit)

    internal val configuration = LearningCourseConfiguration(model, this)
    internal val courseMaintenance = LearningCourseMaintenance(model, this, port)
    val sharing = LearningCourseSharing(model, this, port)
    internal val update = LearningCourseUpdate(model, this)
    internal val author = LearningCourseAuthor(model, port)
    val cleanup = LearningCourseCleanup(model, this, port)
    val nameEditor = LearningCourseNameEditor(model, this)
    val editing = LearningPrivateEditing(model, this, port)
    val contents = LearningParentContents(model, this)
    val assignments = LearningParentAssignments(model, this, port)
    val importing = LearningDocumentImport(model, this, port)
    internal val updateReminders = LearningCourseUpdateReminders(port) { changed() }
    internal val publicBanks = LearningPublicBanks(model, port) { changed() }
    private val managed = LearningManagedCourseList()

    /** Pages that the library itself draws. */
    val roots = setOf("parentLibrary", "parentCatalog", "parentAddCourse", "parentCourse", "parentCourseInfo", "parentCatalogProduct")

    var entries: List<JSONObject> = emptyList()
        private set
    var ready = false
        private set
    var loading = false
        private set
    /** True only for a refresh that the parent pulled, so the list shows its spinner. */
    var pullRefreshLoading = false
        private set
    var busy = false
        private set
    var notice = ""
        private set
    var selectedID = ""
        private set
    var detail: JSONObject? = null
        private set
    var detailLoading = false
        private set
    var publishedOnly = false
        private set
    var choiceMenu: ChoiceMenu? = null
        private set
    var removalConfirmation: LearningNotice? = null
        private set
    var pointPurchaseConfirmation: LearningNotice? = null
        private set
    var catalogSelection: CatalogSelection? = null
        private set
    var catalogPackage: JSONObject? = null
        private set
    var catalogLoading = false
        private set
    var catalogNotice = ""
        private set
    var version = 0
        private set
    var category = "全部"
        private set
    var pending: Pending? = null
        private set
    private var owner = ""
    // Bumped by reset, leaving and every list read; replies of older reads drop themselves.
    private var revision = 0
    private var detailRevision = 0
    private var catalogRevision = 0
    private var catalogReadRevision = 0
    private var catalogJoining = ""
    private var removalID = ""
    private var purchaseID = ""
    private var sourceRevision = 0
    // A saved course whose new version the list has not shown yet; revisionTick reads again.
    private var awaitedRevision: Pair<String, Int>? = null
    private var awaitedAt = 0L
    private var statusMenuAt = 0L

    var query = ""
        private set
    val selected: JSONObject? get() = entries.firstOrNull { it.optString("id") == selectedID }
    val canChange: Boolean
        get() = model.parent.hasAccess && owner == model.rewardOwner && ready && !busy && pending == null && !model.isParentTrial
    val saving: Boolean get() = busy
    val publishedCourses: List<JSONObject> get() = entries.filter { it.optBoolean("isPrivate") }
    val orderedCourses: List<JSONObject> get() = entries.filter { it.optInt("enrolledVersion") > 0 }
    /** The family's own courses that no child learns yet. */
    val unassigned: List<JSONObject>
        get() = publishedCourses.filter { it.optInt("enrolledVersion") <= 0 }
    val attentionUpdates: List<JSONObject> get() = orderedCourses.filter { update.wantsAttention(it) }
    val ownsSelected: Boolean get() = selected?.optBoolean("isPrivate") == true
    val managesSelection: Boolean get() = ownsSelected && model.parent.page == "parentCourseInfo"
    val ownCoursesVisible: Boolean get() = publishedOnly && model.parent.page == "parentCatalog"
    val catalogIdentity: String get() = "$owner|$catalogRevision|$publishedOnly"
    val catalogJoiningID: String get() = catalogJoining.ifEmpty { publicBanks.joiningID }
    val showsGradePicker: Boolean
        get() = model.parent.page == "parentCatalog" && !publishedOnly && model.parent.hasAccess

    private fun changed() {
        version += 1
        model.parentChanged()
    }

    fun configurationNotice(value: String) {
        notice = value
        changed()
    }

    fun clearNameNotice() {
        if (pending == null) notice = ""
    }

    private fun bind() {
        if (owner == model.rewardOwner) return
        reset()
        owner = model.rewardOwner
    }

    private fun current(id: Int) = id == revision && owner == model.rewardOwner && model.parent.hasAccess

    private fun decode(response: JSONObject): JSONObject? =
        runCatching { JSONObject(response.optString("body")) }.getOrNull()

    private fun failure(response: JSONObject, fallback: String): String =
        decode(response)?.optString("message")?.takeIf { it.isNotEmpty() } ?: fallback

    fun open(catalog: Boolean = false, published: Boolean = false) {
        if (!model.parent.allowed()) return
        bind()
        publishedOnly = published
        if (catalog) {
            catalogRevision += 1
            managed.reset()
            query = ""
            category = "全部"
            model.parent.page = "parentCatalog"
            if (!published) publicBanks.refresh()
        } else {
            model.parent.page = "parentLibrary"
        }
        refresh()
    }

    /** Loads the list for pages outside the library (overview, settings) when it is not there yet. */
    fun prepareSettings() {
        if (!model.parent.hasAccess) return
        bind()
        if (!ready && !loading) read(false)
    }

    fun refresh() {
        if (!model.parent.allowed()) return
        bind()
        read(true)
    }

    private fun read(pulled: Boolean, done: () -> Unit = {}) {
        val id = ++revision
        val child = model.childID
        updateReminders.bind(model.rewardScope)
        loading = true
        pullRefreshLoading = pulled
        changed()
        model.parentHTTP("courses?childID=${child.rewardQuery()}", null, { current(id) }) { response ->
            if (!current(id)) return@parentHTTP
            val list = decode(response)?.takeIf { response.optInt("status") in 200..299 }?.optJSONArray("courses")
            if (list == null) {
                loading = false
                pullRefreshLoading = false
                notice = failure(response, "课程暂时无法读取，请稍后重试。")
                changed()
                return@parentHTTP
            }
            val courses = decode(response)!!.objects("courses")
            model.parentHTTP("sync?childID=${child.rewardQuery()}", null, { current(id) }) { syncResponse ->
                if (!current(id)) return@parentHTTP
                val sync = decode(syncResponse)?.takeIf { syncResponse.optInt("status") in 200..299 }
                fun finish() {
                    if (!current(id)) return
                    entries = courses
                    ready = true
                    loading = false
                    pullRefreshLoading = false
                    if (notice.startsWith("课程暂时无法读取")) notice = ""
                    awaitedRevision?.let { (course, expected) ->
                        if ((entries.firstOrNull { it.optString("id") == course }?.optInt("enrolledVersion") ?: 0) >= expected) awaitedRevision = null
                    }
                    if (selectedID.isNotEmpty() && selected == null && model.parent.page in setOf("parentCourse", "parentCourseInfo")) {
                        selectedID = ""
                        detail = null
                        model.parent.page = "parentLibrary"
                    }
                    importing.catalogRefreshed()
                    done()
                    changed()
                }
                if (sync == null) finish() else model.acceptParentLibrary(courses, sync) { finish() }
            }
        }
    }

    /** Takes the list that a home refresh read, once no save of the library is running. */
    fun acceptRefreshedArrangements(enrolled: List<JSONObject>) {
        if (busy || owner != model.rewardOwner || !ready) return
        entries = enrolled
        changed()
    }

    fun show(id: String) {
        if (!model.parent.allowed()) return
        bind()
        if (id != selectedID) {
            detail = null
            detailRevision += 1
        }
        selectedID = id
        model.parent.page = "parentCourse"
        if (entries.none { it.optString("id") == id }) read(false) { loadDetail() } else loadDetail()
    }

    fun information() {
        if (!model.parent.allowed() || model.parent.page != "parentCourse" || selected == null) return
        model.parent.page = "parentCourseInfo"
        changed()
    }

    fun contents() {
        if (detail == null) return loadDetail()
        contents.open()
    }

    fun loadDetail() {
        val entry = selected ?: return
        if (busy || (entry.optInt("enrolledVersion") <= 0 && !entry.optBoolean("isPrivate"))) return
        val id = ++detailRevision
        val course = selectedID
        val scope = owner
        detailLoading = true
        changed()
        model.parentHTTP("courses/$course/package?childID=${model.childID.rewardQuery()}", null, {
            id == detailRevision && scope == model.rewardOwner
        }) { response ->
            if (id != detailRevision || scope != model.rewardOwner || course != selectedID) return@parentHTTP
            detailLoading = false
            val value = decode(response)?.takeIf { response.optInt("status") in 200..299 }
            if (value == null) notice = failure(response, "课程内容暂时无法读取。")
            else detail = value.optJSONObject("course") ?: value
            changed()
        }
    }

    /** Comes back to a content page: keeps it only while the same course and owner still hold. */
    fun resumeInspection() {
        if (contents.reauthenticate()) contents.repaint()
        else if (model.parent.hasAccess) model.parent.page = if (selected != null) "parentCourse" else "parentLibrary"
    }

    fun suspendSourceOpen() {
        sourceRevision += 1
    }

    fun navigationChanged(next: String) {
        configuration.navigationChanged(next)
        courseMaintenance.navigationChanged(next)
        sharing.navigationChanged(next)
        author.navigationChanged(next)
        editing.navigationChanged(next)
        assignments.navigationChanged(next)
        importing.navigationChanged(next)
        choiceMenu?.takeIf { it.page != next }?.let { choiceMenu = null }
        if (next != "parentCatalogProduct" && next != "parentCatalogTrial") {
            catalogSelection = null
            catalogPackage = null
            catalogNotice = ""
            catalogReadRevision += 1
            catalogLoading = false
        }
        if (next !in setOf("parentCourse", "parentCourseInfo") + contents.pages + configuration.pages + editing.pages +
            sharing.pages + setOf("parentCourseMaintenance", "parentMaintenanceConfirm", "parentAssignment", "parentCatalogProduct")) {
            nameEditor.reset()
        }
    }

    fun invalidateNavigation() {
        catalogRevision += 1
        choiceMenu = null
    }

    fun back(): Boolean {
        if (configuration.back() || courseMaintenance.back() || sharing.back() || author.back() || editing.back() ||
            contents.back() || assignments.back() || importing.back()) {
            changed()
            return true
        }
        when (model.parent.page) {
            "parentCourseInfo", "parentCourseAdvanced" -> model.parent.page = "parentCourse"
            "parentCourseMaintenance" -> model.parent.page = "parentCourseInfo"
            "parentCourse" -> {
                model.parent.page = if (publishedOnly && ownsSelected) "parentCatalog" else "parentLibrary"
            }
            "parentCatalogProduct" -> {
                val selection = catalogSelection ?: return false
                catalogClose(selection)
            }
            "parentCatalog", "parentAddCourse" -> model.parent.page = "parentLibrary"
            else -> return false
        }
        changed()
        return true
    }

    fun leaving() {
        revision += 1
        detailRevision += 1
        catalogReadRevision += 1
        loading = false
        pullRefreshLoading = false
        detailLoading = false
        catalogLoading = false
        catalogJoining = ""
        choiceMenu = null
        publicBanks.suspend()
    }

    fun reset() {
        leaving()
        owner = ""
        entries = emptyList()
        ready = false
        busy = false
        notice = ""
        selectedID = ""
        detail = null
        publishedOnly = false
        removalConfirmation = null
        removalID = ""
        pointPurchaseConfirmation = null
        purchaseID = ""
        catalogSelection = null
        catalogPackage = null
        catalogNotice = ""
        category = "全部"
        pending = null
        awaitedRevision = null
        managed.reset()
        query = ""
        configuration.reset()
        courseMaintenance.reset()
        sharing.reset()
        update.reset()
        author.reset()
        cleanup.reset()
        nameEditor.reset()
        editing.reset()
        contents.reset()
        assignments.reset()
        importing.reset()
        updateReminders.reset()
        publicBanks.reset()
        version += 1
    }

    // Saves ---------------------------------------------------------------------------------

    /**
     * Sends one change of a course, then reads the snapshot again and hands both to the
     * controller. A reply that did not arrive keeps the request as pending, so retry can send it.
     */
    private fun save(path: String, body: JSONObject, label: String, done: (JSONObject) -> Unit) {
        if (!model.parent.allowed() || busy) return
        bind()
        val id = revision
        val child = model.childID
        body.put("childID", child)
        busy = true
        notice = ""
        changed()
        model.parentHTTP(path, body, { id == revision && owner == model.rewardOwner }) { response ->
            if (id != revision || owner != model.rewardOwner) return@parentHTTP
            val status = response.optInt("status")
            if (status == 0) {
                busy = false
                pending = Pending(path, body, label, done)
                notice = "$label 的结果还没有确认，请联网后确认原操作。"
                changed()
                return@parentHTTP
            }
            pending = null
            if (status !in 200..299) {
                busy = false
                catalogJoining = ""
                notice = failure(response, "$label 没有成功，请稍后重试。")
                changed()
                return@parentHTTP
            }
            val value = decode(response) ?: obj()
            model.parentHTTP("sync?childID=${child.rewardQuery()}", null, { id == revision }) { syncResponse ->
                if (id != revision || owner != model.rewardOwner) return@parentHTTP
                val sync = decode(syncResponse)?.takeIf { syncResponse.optInt("status") in 200..299 }
                fun finish() {
                    busy = false
                    done(value)
                    read(false)
                }
                if (sync == null) finish() else model.acceptParentConfiguration(sync, null) { finish() }
            }
        }
    }

    fun retry() {
        val request = pending ?: return
        if (busy || !model.parent.allowed()) return
        pending = null
        save(request.path, request.body, request.label, request.done)
    }

    fun saveConfiguration(path: String, body: JSONObject, label: String, done: () -> Unit = {}) =
        save(path, body, label) { done() }

    fun restoreConfiguration(path: String, body: JSONObject, next: (() -> Unit)?) =
        save(path, body, "恢复推荐设置") { next?.invoke() }

    fun requestName(courseID: String, name: String) {
        if (courseID != selectedID) return
        save("courses/$courseID/name", obj("title" to name), "保存课程名称") {
            model.acceptParentCourseName(courseID, name) { nameEditor.didSave() }
        }
    }

    fun saveUpdate(body: JSONObject, course: JSONObject) {
        val courseID = course.optString("id").ifEmpty { selectedID }
        save("courses/$courseID/update", body, "更新课程") {
            model.cacheParentCourse(course)
            awaitRevision(courseID, body.optInt("version"))
            if (courseID == selectedID) loadDetail()
        }
    }

    fun savePrivateDraft(courseID: String, draft: JSONObject) {
        val draftID = draft.optString("id")
        if (!model.parent.allowed() || busy) return
        val id = revision
        busy = true
        changed()
        model.parentHTTP("private-courses/$courseID/drafts/$draftID/publish",
            obj("childID" to model.childID, "digest" to draft.optString("digest")), { id == revision }) { response ->
            if (id != revision || owner != model.rewardOwner) return@parentHTTP
            busy = false
            val value = decode(response)
            if (response.optInt("status") !in 200..299 || value == null) {
                editing.applyFailed(value?.optString("code").orEmpty())
                notice = failure(response, "课程没有保存成功，请稍后重试。")
                changed()
                return@parentHTTP
            }
            val published = value.optJSONObject("course") ?: value
            awaitRevision(courseID, published.optInt("version"))
            editing.applied(published, draftID)
            read(false) { if (courseID == selectedID) loadDetail() }
        }
    }

    fun saveImportedCourse(path: String, body: JSONObject, title: String) {
        save(path, body, "保存《$title》") { value ->
            val course = value.optJSONObject("course") ?: value
            importing.didSave(course.optString("id"))
            if (!course.optString("id").isEmpty()) notice = "已添加课程《$title》"
        }
    }

    fun savePublicVocabulary(entry: JSONObject, body: JSONObject) {
        save("private-courses", body, "添加《${parentCourseTitle(entry)}》") { value ->
            val course = value.optJSONObject("course") ?: value
            notice = "已添加课程《${parentCourseTitle(entry)}》"
            course.optString("id").takeIf { it.isNotEmpty() }?.let { selectedID = it }
        }
    }

    private fun awaitRevision(courseID: String, expected: Int) {
        if (expected <= 0) return
        awaitedRevision = courseID to expected
        awaitedAt = model.parentClockMilliseconds()
    }

    fun suspendRevision() {
        awaitedRevision = null
    }

    /** Reads the list again every five seconds while a saved version has not shown up in it. */
    fun revisionTick() {
        if (awaitedRevision == null || loading || busy || !model.parent.hasAccess) return
        val now = model.parentClockMilliseconds()
        if (now - awaitedAt < 5_000L) return
        awaitedAt = now
        read(false)
    }

    // Catalog -------------------------------------------------------------------------------

    fun usesCatalogList(): Boolean = model.parent.page == "parentCatalog" || model.parent.page == "parentAddCourse"

    fun catalogSurfaceCurrent(identity: String): Boolean =
        identity == catalogIdentity && model.parent.hasAccess && (usesCatalogList() || model.parent.page == "parentCatalogProduct")

    fun catalogProducts(): List<JSONObject> =
        if (publishedOnly) publishedCourses
        else (entries.filter { !it.optBoolean("isPrivate") } + publicBanks.products).distinctBy { it.optString("id") }

    fun catalogResults(): List<JSONObject> {
        val text = query.trim().lowercase()
        return catalogProducts().filter { entry ->
            (category == "全部" || parentCourseCategory(entry) == category) &&
                (text.isEmpty() || parentCourseTitle(entry).lowercase().contains(text) ||
                    entry.optString("description").lowercase().contains(text))
        }
    }

    fun search(value: String) {
        query = value
        changed()
    }

    fun filter(value: String) {
        category = value
        changed()
    }

    fun catalogRefresh() {
        if (!model.parent.allowed()) return
        read(true)
        if (!publishedOnly) publicBanks.refresh()
    }

    /** An entry the child already learns is listed under the added courses, not the addable ones. */
    fun catalogInAddedSection(entry: JSONObject): Boolean = entry.optInt("enrolledVersion") > 0

    fun catalogEntry(selection: CatalogSelection): JSONObject =
        catalogProducts().firstOrNull { it.optString("id") == selection.id } ?: selection.entry

    fun catalogCurrent(selection: CatalogSelection): Boolean =
        catalogSelection === selection && model.parent.hasAccess && model.parent.page == "parentCatalogProduct" &&
            owner == model.rewardOwner

    fun catalogTrialCurrent(selection: CatalogSelection): Boolean =
        catalogSelection === selection && model.parent.hasAccess && owner == model.rewardOwner &&
            model.parent.page in setOf("parentCatalogProduct", "parentCatalogTrial")

    fun canEditIntroduction(selection: CatalogSelection): Boolean =
        catalogCurrent(selection) && catalogEntry(selection).optBoolean("isPrivate") && canChange

    fun catalogShow(id: String) {
        if (!model.parent.allowed()) return
        val entry = catalogProducts().firstOrNull { it.optString("id") == id } ?: return
        val listPage = model.parent.page.takeIf { it != "parentCatalogProduct" } ?: catalogSelection?.listPage ?: "parentCatalog"
        catalogSelection = CatalogSelection(copyJSON(entry), ++catalogRevision, listPage)
        selectedID = id
        model.parent.page = "parentCatalogProduct"
        catalogReload()
    }

    fun catalogReload() {
        val selection = catalogSelection ?: return
        if (catalogEntry(selection).optInt("enrolledVersion") <= 0 && !catalogEntry(selection).optBoolean("isPrivate")) {
            catalogPackage = null
            changed()
            return
        }
        val id = ++catalogReadRevision
        catalogLoading = true
        catalogNotice = ""
        changed()
        model.parentHTTP("courses/${selection.id}/package?childID=${model.childID.rewardQuery()}", null, {
            id == catalogReadRevision && catalogSelection === selection
        }) { response ->
            if (id != catalogReadRevision || catalogSelection !== selection) return@parentHTTP
            catalogLoading = false
            val value = decode(response)?.takeIf { response.optInt("status") in 200..299 }
            if (value == null) catalogNotice = failure(response, "课程内容暂时无法读取。")
            else catalogPackage = value.optJSONObject("course") ?: value
            changed()
        }
    }

    fun suspendCatalogRead() {
        catalogReadRevision += 1
        catalogLoading = false
    }

    fun catalogClose(selection: CatalogSelection) {
        if (catalogSelection !== selection) return
        model.parent.page = selection.listPage
    }

    fun catalogManage(selection: CatalogSelection) {
        if (!catalogCurrent(selection)) return
        show(selection.id)
    }

    /** Adds a course of the catalog to the child; a course paid with points asks first. */
    fun catalogAdd(id: String, selection: CatalogSelection? = null) {
        if (!canChange || !model.parent.allowed()) return
        if (selection != null && catalogSelection !== selection) return
        val entry = catalogProducts().firstOrNull { it.optString("id") == id } ?: return
        if (entry.optInt("enrolledVersion") > 0 || catalogUnavailable(entry).isNotEmpty()) return
        if (entry.optJSONObject("publicBank") != null) return publicBanks.join(entry)
        val points = entry.optLong("pointPrice")
        if (entry.optString("access") == "points" && points > 0) {
            purchaseID = id
            pointPurchaseConfirmation = LearningNotice(
                "添加后会用掉 $points 积分，课程会加入本家庭的课程。", "添加《${parentCourseTitle(entry)}》？", "添加", "取消"
            )
            changed()
            return
        }
        enroll(entry)
    }

    private fun enroll(entry: JSONObject) {
        val id = entry.optString("id")
        catalogJoining = id
        save("courses/$id/enrollment", obj("version" to entry.optInt("version")), "添加《${parentCourseTitle(entry)}》") {
            catalogJoining = ""
            notice = "已添加课程《${parentCourseTitle(entry)}》"
            catalogReload()
        }
        if (!busy) catalogJoining = ""
    }

    fun confirmPointPurchase(request: LearningNotice) {
        if (pointPurchaseConfirmation !== request) return
        pointPurchaseConfirmation = null
        val entry = catalogProducts().firstOrNull { it.optString("id") == purchaseID }
        purchaseID = ""
        if (entry == null || !model.parent.allowed()) return changed()
        enroll(entry)
    }

    fun cancelPointPurchase(request: LearningNotice) {
        if (pointPurchaseConfirmation !== request) return
        pointPurchaseConfirmation = null
        purchaseID = ""
        changed()
    }

    // Choice menus --------------------------------------------------------------------------

    fun chooseConfiguration(kind: String, title: String, options: List<Pair<String, String>>, current: String, anchor: Frame?) {
        if (!model.parent.allowed()) return
        choiceMenu = ChoiceMenu(
            "configuration:$kind", title,
            options.map { (id, label) -> MenuOption(id, label, selected = id == current) },
            anchor, model.rewardOwner, model.parent.page, selectedID,
        )
        changed()
    }

    fun currentChoiceMenu(menu: ChoiceMenu): Boolean =
        choiceMenu === menu && menu.owner == model.rewardOwner && menu.page == model.parent.page &&
            menu.courseID == selectedID && model.parent.hasAccess && model.parent.gate.isEmpty()

    fun dismissChoiceMenu(menu: ChoiceMenu) {
        if (choiceMenu !== menu) return
        choiceMenu = null
        changed()
    }

    fun selectChoiceMenu(menu: ChoiceMenu, option: String) {
        if (!currentChoiceMenu(menu) || menu.options.none { it.id == option && it.enabled }) return
        choiceMenu = null
        when {
            menu.kind.startsWith("configuration:") -> configuration.selectChoice(menu.kind.substringAfter(':'), option)
            menu.kind.startsWith("status:") && option == "remove" -> askStatusRemoval(menu.kind.substringAfter(':'))
        }
        changed()
    }

    /** Drops a menu that no longer fits the owner, page or course, e.g. after a navigation. */
    fun syncChoiceMenu() {
        choiceMenu?.takeIf { !currentChoiceMenu(it) }?.let { choiceMenu = null }
    }

    fun canRestoreConfigurationChoiceFocus(menu: ChoiceMenu): Boolean =
        menu.kind.startsWith("configuration:") && menu.owner == model.rewardOwner && menu.page == model.parent.page &&
            model.parent.hasAccess && choiceMenu == null

    // Removal of a course -----------------------------------------------------------------

    private fun askStatusRemoval(courseID: String) {
        val entry = entries.firstOrNull { it.optString("id") == courseID } ?: return
        if (!canChange) return
        removalID = courseID
        statusMenuAt = model.parentClockMilliseconds()
        removalConfirmation = ownCourseDeletionNotice(parentCourseTitle(entry))
    }

    fun cancelStatusRemoval(request: LearningNotice) {
        if (removalConfirmation !== request) return
        removalConfirmation = null
        removalID = ""
        changed()
    }

    fun confirmStatusRemoval(request: LearningNotice) {
        if (removalConfirmation !== request) return
        removalConfirmation = null
        val courseID = removalID
        removalID = ""
        if (courseID.isEmpty() || !model.parent.allowed()) return changed()
        save("courses/$courseID/removal", obj(), "删除课程") {
            val rest = entries.filter { it.optString("id") != courseID }
            model.acceptParentCourseStatus(courseID, rest, null) {
                if (selectedID == courseID) {
                    selectedID = ""
                    detail = null
                    if (model.parent.page in setOf("parentCourse", "parentCourseInfo")) model.parent.page = "parentLibrary"
                }
            }
        }
    }

    fun suspendStatusChoice() {
        choiceMenu?.takeIf { it.kind.startsWith("status:") }?.let { choiceMenu = null }
        removalConfirmation = null
        removalID = ""
    }

    /**
     * Runs on the page's timer: the import's recognition poll goes on, and a removal question left
     * open for a minute, or whose course is gone, is withdrawn.
     */
    fun statusTick() {
        importing.tick()
        if (removalConfirmation == null) return
        if (entries.none { it.optString("id") == removalID } ||
            model.parentClockMilliseconds() - statusMenuAt > 60_000L) {
            suspendStatusChoice()
            changed()
        }
    }

    fun suspendDeletionConnectivity() {
        if (removalConfirmation != null) suspendStatusChoice()
    }

    /** Removal needs the service: without access the question is withdrawn. */
    fun checkDeletionConnectivity() {
        if (removalConfirmation != null && !model.parent.hasAccess) {
            suspendStatusChoice()
            changed()
        }
    }
}
