/*
 * Runs the parent-side editor for a private course. It loads the course and any pending draft from
 * the server, edits a local copy in place (fields, words, materials, lessons, questions), submits
 * that copy as a draft, shows the draft for review and hands publishing to the library. Every
 * server or native callback captures `epoch`, `request`, `revisionRead` or an identity string, and
 * ignores its result if any of them has moved on. This keeps late responses away from a newer
 * session or page. Confirmation dialogs are a `confirmation` notice plus a stored action that
 * `confirm` runs.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningPrivateEditing(
    private val model: LearningController,
    private val library: LearningParentLibrary,
    private val port: NativePort
) {
    /**
     * Pages that belong to the editor. When navigation leaves this set, and is not going to an
     * import route aimed at this editor, `navigationChanged` resets the whole session.
     */
    val pages = setOf(
        "privateEdit", "parentCourseRevision", "privateWords", "privateWord", "privateMaterials", "privateMaterial",
        "privateLessons", "privateLesson", "privateQuestion", "privatePreview"
    )
    /**
     * Pending server draft as last seen. Its digest is compared in `refreshDraft`, and `prepare`
     * sends it back as `replaces`/`draftDigest`.
     */
    var draft: JSONObject? = null
        private set
    /**
     * Set when the server's draft changed while local edits exist, or when the server answers
     * `draft_changed`. It blocks append, revision, prepare and apply until `latest` reloads.
     */
    var draftConflict = false
        private set
    var openedRevisionID = ""
        private set
    /**
     * Holds `courseID` only while a revision draft is open, and null otherwise.
     */
    val openedRevisionCourse: String? get() = openedRevisionID.takeIf { it.isNotEmpty() }?.let { courseID }
    /**
     * Leaves out the page, so an import can move across import routes. The `epoch` bump in
     * `bindCourse` still invalidates an import started before a reload.
     */
    val importIdentity: String get() = "$owner|$courseID|$epoch"
    var course: JSONObject? = null
        private set
    var preview: JSONObject? = null
        private set
    var working = false
        private set
    var notice = ""
        private set
    var conflict = false
        private set
    var updateRequired = false
        private set
    var newWord = ""
        private set
    var newMeaning = ""
        private set
    var swipedWordID = ""
        private set
    var confirmation: LearningNotice? = null
        private set
    /**
     * `id` joins the item with the incoming meaning. The same word arriving with two different
     * meanings gives two entries, while a repeated pair is counted once during a merge.
     */
    data class WordConflict(
        val itemID: String, val word: String, val originalMeaning: String, val incomingMeaning: String
    ) { val id: String get() = "$itemID/$incomingMeaning" }
    var wordConflicts = emptyList<WordConflict>()
        private set
    var mergeNote = ""
        private set
    /**
     * Deferred work that runs only through `confirm`. Both `cancel` and `confirm` clear it
     * together with `confirmation`.
     */
    private var confirmationAction: (() -> Unit)? = null
    /**
     * Incremented by `reset` and by every `bindCourse`. A `read` callback compares it, so a
     * response meant for an earlier course copy is discarded.
     */
    private var epoch = 0
    /**
     * Each foreground request takes the next value. `suspend`, `cancelWait`, `back` and `reset`
     * also bump it, so any pending callback no longer matches and drops its result; this is how a
     * wait is cancelled.
     */
    private var request = 0
    /**
     * Separate counter for `refreshDraft` background polls. Page changes also bump it, so a poll
     * that lands after navigation is ignored without touching `working`.
     */
    private var revisionRead = 0
    /**
     * Serialized course at bind time or after a draft was created. If `course` still serializes to
     * this, there are no unsaved local edits.
     */
    private var baseline = ""
    /**
     * Taken from the load response. When false, `apply` refuses a course whose `enrolledVersion`
     * is not positive.
     */
    private var preservesAssignments = false
    private var owner = ""
    private var courseID = ""
    /**
     * Vocabulary IDs present at load time. `applied` subtracts them from the published set to
     * count newly added words.
     */
    private var publishedWordIDs = emptySet<String>()
    /**
     * Page that `open` was called from. Leaving `privateEdit` by back, and finishing a publish,
     * both return here.
     */
    private var returnPage = "parentCourseInfo"
    private var itemID = ""
    private var lessonID = ""
    private var questionID = ""
    /**
     * Names the array inside the lesson that holds the edited question. `show` sets it, and it
     * defaults to `questions`.
     */
    private var questionField = "questions"
    /**
     * Covers the page and the selected item, lesson and question, so any navigation or reload
     * changes it. Edit methods compare a caller's snapshot against it and ignore input from a view
     * that is no longer current.
     */
    val identity: String get() = "$owner|$courseID|$epoch|${model.parent.page}|$itemID|$lessonID|$questionField|$questionID"
    /**
     * True only while the same reward owner and selected course are current, access is granted and
     * an editor page is shown. Switching course or losing access turns every guarded method into a
     * no-op.
     */
    val active: Boolean
        get() = model.parent.hasAccess && owner == model.rewardOwner &&
            courseID == library.selectedID && model.parent.page in pages
    /**
     * Also requires a loaded course, no request in flight, no pending newer version, library
     * permission and no open confirmation.
     */
    val editable: Boolean
        get() = active && course != null && !working && !updateRequired && library.canChange &&
            confirmation == null
    val vocabulary: Boolean get() = course?.optString("mode") == "vocabulary"
    /**
     * Importing or appending words is allowed only on the editor root of a vocabulary course with
     * no stale or conflicting state.
     */
    val canAppend: Boolean
        get() = editable && vocabulary && !needsLatest && !draftConflict &&
            model.parent.page == "privateEdit"
    /**
     * A draft whose `baseVersion` differs from the edited course's version, or any draft while
     * `course` is null (see `outdated`).
     */
    val oldDraft: JSONObject? get() = draft?.takeIf { it.outdated }
    val oldPreview: JSONObject? get() = preview?.takeIf { it.outdated }
    val needsLatest: Boolean get() = conflict || oldPreview != null
    /**
     * Resolves, by page, the live JSONObject inside `course` that the page edits, so writes to it
     * change `course` directly. It is null when the remembered id is not found, and is the course
     * itself on other pages.
     */
    val item: JSONObject? get() = when (model.parent.page) {
        "privateWord" -> course?.objects("studyItems")?.firstOrNull { it.optString("id") == itemID }
        "privateMaterial" -> course?.objects("materials")?.firstOrNull { it.optString("id") == itemID }
        "privateLesson" -> course?.objects("lessons")?.firstOrNull { it.optString("id") == lessonID }
        "privateQuestion" -> course?.objects("lessons")?.firstOrNull { it.optString("id") == lessonID }
            ?.objects(questionField)?.firstOrNull { it.optString("id") == questionID }
        else -> course
    }
    val title: String get() = when (model.parent.page) {
        "privatePreview" -> "核对修改"
        "privateMaterials" -> "编辑材料"
        "privateMaterial" -> "修改材料"
        "privateLessons" -> "课时与题目"
        "privateLesson" -> "编辑课时"
        "privateQuestion" -> "修改题目"
        "privateWords" -> if (vocabulary) "编辑单词" else "编辑学习内容"
        "privateWord" -> "修改内容"
        else -> "编辑课程"
    }

    /**
     * General redraw signal. It passes the library's current notice back through
     * `configurationNotice`.
     */
    private fun changed() = library.configurationNotice(library.notice)

    /**
     * Bumping all three counters first makes every in-flight callback stale before the state is
     * cleared. `returnPage` and `questionField` keep their values; `open` and `show` set them
     * again.
     */
    fun reset() {
        epoch += 1
        request += 1
        revisionRead += 1
        draft = null
        baseline = ""
        publishedWordIDs = emptySet()
        draftConflict = false
        openedRevisionID = ""
        owner = ""
        courseID = ""
        course = null
        preview = null
        working = false
        notice = ""
        conflict = false
        updateRequired = false
        preservesAssignments = false
        newWord = ""
        newMeaning = ""
        swipedWordID = ""
        confirmation = null
        confirmationAction = null
        itemID = ""
        lessonID = ""
        questionID = ""
        wordConflicts = emptyList()
        mergeNote = ""
    }

    /**
     * Compares `next` with the current page, so it has to run before the page actually changes.
     */
    fun navigationChanged(next: String) {
        if (next != model.parent.page) revisionRead += 1
        if (next != "privateWords") swipedWordID = ""
        // While a revision draft is open, moving among the draft, publish and preview pages keeps
        // the session intact.
        val revisionEditor =
            openedRevisionID.isNotEmpty() && next in setOf("parentCourseDraft", "parentCoursePublish", "privatePreview")
        if (revisionEditor) return
        // Going from the draft or publish page to anywhere else while a revision is open ends the
        // session.
        if (openedRevisionID.isNotEmpty() && model.parent.page in setOf("parentCourseDraft", "parentCoursePublish")) {
            reset()
            return
        }
        // Import routes count as part of the editor only when the import targets this editor's
        // `importIdentity`. The reset happens only on a move from inside to outside.
        val importingEditor = library.importing.targetsEditor(importIdentity)
        if ((model.parent.page in pages || (importingEditor && model.parent.page in library.importing.routes)) &&
            next !in pages && !(importingEditor && next in library.importing.routes)
        ) reset()
    }

    /**
     * Drops waits and dialogs but keeps the course copy and its unsaved edits.
     */
    fun suspend() {
        request += 1
        revisionRead += 1
        working = false
        swipedWordID = ""
        confirmation = null
        confirmationAction = null
        changed()
    }

    /**
     * True when the editor was opened from the catalog product page and `next` stays within
     * editor, import or revision pages.
     */
    fun coversIntroduction(next: String): Boolean =
        returnPage == "parentCatalogProduct" && owner == model.rewardOwner && courseID.isNotEmpty() &&
            (next in pages || next in library.importing.routes || (openedRevisionID.isNotEmpty() &&
                next in setOf("parentCourseDraft", "parentCoursePublish")))

    /**
     * Starts a session only for a selected course marked `isPrivate`, when the library allows
     * changes and the current page permits it. `load` checks `active`, which needs an editor page,
     * so the page must switch to `privateEdit` before `load` runs.
     */
    fun open() {
        val page = model.parent.page
        // On the catalog product page, the catalog selection must be the selected course and its
        // introduction must be editable.
        val introduction = page == "parentCatalogProduct" && library.catalogSelection?.let {
            it.id == library.selectedID && library.canEditIntroduction(it)
        } == true
        if (library.canChange && (introduction || page in setOf("parentCourse", "parentCourseInfo") || library.ownCoursesVisible)) {
            library.selected?.takeIf { it.optBoolean("isPrivate") }?.let {
                // Not allowed: leave the current session untouched.
                if (!model.parent.allowed()) return@let
                reset()
                owner = model.rewardOwner
                courseID = library.selectedID
                returnPage = page
                model.parent.page = "privateEdit"
                load()
            }
        }
    }

    fun openRevision() {
        if (!active || model.parent.page != "privateEdit" || working || updateRequired || draftConflict ||
            course == null) return
        model.dismissParentKeyboard()
        model.parent.page = "parentCourseRevision"
    }

    /**
     * Background check for a newer version or a changed draft. It never sets `working`, so editing
     * continues meanwhile, and it uses `revisionRead` rather than `request` for staleness.
     */
    fun refreshDraft() {
        if (!active || model.parent.page != "privateEdit" || working || course == null) return
        val read = revisionRead + 1
        revisionRead = read
        val target = courseID
        // The predicate passed with the request repeats the same staleness test as the result
        // handler.
        model.parentHTTP("private-courses/$target/editing", null, {
            read == revisionRead && active && !working &&
                model.parent.page == "privateEdit" && courseID == target
        }) { result ->
            if (read != revisionRead || !active || working ||
                model.parent.page != "privateEdit" || courseID != target ||
                result.optInt("status") !in 200..299) return@parentHTTP
            // Needs a parsable body that contains a `course` object, otherwise the poll is
            // ignored.
            val latest = try {
                JSONObject(result.optString("body")).optJSONObject("course")
            } catch (_: Throwable) { null } ?: return@parentHTTP
            val state = try {
                JSONObject(result.optString("body"))
            } catch (_: Throwable) { return@parentHTTP }
            val latestNumber = state.optInt("latestVersion")
            // The server has published a version newer than the copy being edited, so editing must
            // stop until the course is updated.
            if (latestNumber > course!!.optInt("version")) updateRequired = true
            val pending = state.optJSONObject("draft")
            // Runs only when the draft digest differs; two null digests count as equal. With no
            // local edits since `baseline`, it adopts the server's course and draft. Otherwise it
            // raises `draftConflict` instead of overwriting the user's work.
            if (!updateRequired && pending?.optString("digest") != draft?.optString("digest")) {
                if (course.toString() == baseline) bindCourse(latest, pending) else draftConflict = true
            }
            changed()
        }
    }

    /**
     * Opens the previewed draft in the author's draft view, only when the preview id passes
     * `courseUploadID`. It remembers the id so `navigationChanged` keeps the session across draft
     * pages.
     */
    fun openDraftTrial() {
        val draftIdentifier = preview?.optString("id").orEmpty()
        if (!active || model.parent.page != "privatePreview" || working || !courseUploadID(draftIdentifier)) return
        openedRevisionID = draftIdentifier
        library.author.showEditorDraft(draftIdentifier)
    }

    /**
     * Returns to the preview and clears the open revision, so later navigation follows the normal
     * reset rules.
     */
    fun returnFromRevisionDraft() {
        if (openedRevisionID.isEmpty()) return
        if (!model.parent.hasAccess) return
        model.parent.page = "privatePreview"
        openedRevisionID = ""
        changed()
    }

    /**
     * Edits the draft's course only if the draft was built on the current version; otherwise it
     * edits the published course. Example: published version 5 with a draft on baseVersion 4 means
     * version 5 is edited, and the draft becomes `oldDraft`, which `prepare` shows instead of
     * submitting.
     */
    private fun bindCourse(selected: JSONObject, pending: JSONObject?) {
        draft = pending
        publishedWordIDs = vocabularyIDs(selected)
        val version = selected.optInt("version")
        val editing = pending?.takeIf { it.optInt("baseVersion") == version }
            ?.optJSONObject("course") ?: selected
        // Bumping `epoch` makes earlier `read` callbacks stale and changes both identities, so
        // open inputs and imports are rejected.
        epoch += 1
        // Works on a copy, so edits never reach `selected` or `pending`.
        course = copyJSON(editing)
        baseline = course!!.toString()
        draftConflict = false
        preview = null
        conflict = false
        wordConflicts = emptyList()
        mergeNote = ""
    }

    /**
     * Accepts the course only if its id matches, its version is positive and all three content
     * arrays are present. The response must also carry a `drafts` array.
     */
    fun load() {
        if (!active || working || !library.canChange || !model.parent.allowed()) return
        read("private-courses/$courseID/editing", null) { result ->
            val selected = result.optJSONObject("course")?.takeIf { course ->
                course.optString("id") == courseID && course.optInt("version") > 0 &&
                    course.optJSONArray("studyItems") != null && course.optJSONArray("lessons") != null &&
                    course.optJSONArray("materials") != null
            }
            if (selected == null || result.optJSONArray("drafts") == null) {
                notice = "课程内容暂未核对，请重试。"
                return@read
            }
            updateRequired = result.optInt("latestVersion") > selected.optInt("version")
            // Only a literal boolean `true` enables saving courses that are not being studied.
            preservesAssignments = result.opt("preservesAssignments") == true
            bindCourse(selected, result.optJSONObject("draft"))
        }
    }

    /**
     * The single foreground request. It sets `working`, which makes `editable` false, and captures
     * `epoch`, `request` and page. A response arriving after any of these changed is dropped, and
     * `working` is then left to whoever cancelled. An unparsable body becomes an empty object, so
     * failures fall through to the generic notice.
     */
    private fun read(path: String, body: JSONObject?, done: (JSONObject) -> Unit) {
        if (!active || working || !model.parent.allowed()) return
        val epoch = epoch
        val request = request + 1
        this.request = request
        val page = model.parent.page
        working = true
        notice = ""
        changed()
        model.parentHTTP(path, body) { result ->
            if (epoch != this.epoch || request != this.request || !active ||
                page != model.parent.page) return@parentHTTP
            working = false
            val data = try {
                JSONObject(result.optString("body"))
            } catch (_: Throwable) { obj() }
            if (result.optInt("status") in 200..299) done(data)
            else {
                // Known error codes map to state flags. `course_update_required` and
                // `draft_changed` set only a flag, while other failures show the server's `error`
                // text or a fallback.
                if (data.optString("code") == "course_update_required") updateRequired = true
                else if (data.optString("code") == "draft_changed") draftConflict = true
                else if (data.optString("code") == "version_conflict") {
                    conflict = true
                    notice = "课程已在其他地方更新。"
                } else notice = data.optString("error").ifEmpty {
                    "操作结果尚未确认。请联网后重新读取待核对草稿，当前页面修改仍保留。"
                }
            }
            changed()
        }
    }

    /**
     * Each page has its own set of writable keys; any other key is ignored. An audio material that
     * has `base64` or `asset` data allows only its title.
     */
    fun field(expected: String, key: String, value: String) {
        if (!editable || expected != identity) return
        val target = item ?: return
        val allowed = when (model.parent.page) {
            "privateEdit" -> setOf("title", "description")
            "privateMaterial" -> if (target.optString("kind") == "audio" && (target.has("base64") ||
                    target.has("asset"))) setOf("title") else setOf("title", "text")
            "privateLesson" -> setOf("title")
            "privateWord" -> setOf("title", "content", "example", "exampleTranslation")
            "privateQuestion" -> setOf("prompt", "explanation", "answer")
            else -> emptySet()
        }
        if (key !in allowed) return
        // Text questions store one accepted text per non-empty line. Other types store option IDs
        // split on comma, full-width comma or space, so "A, B" gives ["A","B"] once empty parts
        // are dropped. The other list is always emptied.
        if (key == "answer") {
            val answer = target.optJSONObject("answer")?.let { copyJSON(it) } ?: obj()
            if (target.optString("type") == "text") {
                answer.put("acceptedTexts", arr(value.split('\n').filter { it.isNotEmpty() }))
                answer.put("optionIDs", arr(emptyList<String>()))
            } else {
                answer.put("optionIDs", arr(value.split(',', '，', ' ').filter { it.isNotEmpty() }))
                answer.put("acceptedTexts", arr(emptyList<String>()))
            }
            target.put("answer", answer)
        } else if (value.isEmpty() && key in setOf("description", "example", "exampleTranslation")) {
            val changed = obj()
            target.keySet().filter { it != key }.forEach { changed.put(it, target.opt(it)) }
            replaceTarget(changed)
        } else target.put(key, value)
        model.parentLibraryInputChanged()
    }

    /**
     * Swaps a rebuilt object into `course`. On word and material pages it replaces the list entry
     * whose id is `itemID`.
     */
    private fun replaceTarget(value: JSONObject) {
        val selected = course ?: return
        when (model.parent.page) {
            "privateEdit" -> course = value
            "privateMaterial", "privateWord" -> {
                val key = if (model.parent.page == "privateWord") "studyItems" else "materials"
                selected.put(key, arr(selected.objects(key).map {
                    if (it.optString("id") == itemID) value else it
                }))
            }
        }
    }

    /**
     * The prompt is rebuilt by joining all run texts in order, so runs "Hello " and "world" give
     * "Hello world". An index out of range is ignored.
     */
    fun promptRun(expected: String, index: Int, text: String) {
        if (!editable || expected != identity || model.parent.page != "privateQuestion") return
        val question = item ?: return
        val runs = question.objects("promptRuns")
        val run = runs.getOrNull(index) ?: return
        run.put("text", text)
        question.put("prompt", runs.joinToString("") { it.optString("text") })
        model.parentLibraryInputChanged()
    }

    /**
     * Changes the matching option in place; an unknown id does nothing.
     */
    fun option(expected: String, id: String, text: String) {
        if (!editable || expected != identity || model.parent.page != "privateQuestion") return
        item?.objects("options")?.firstOrNull { it.optString("id") == id }?.put("text", text)
    }

    fun input(expected: String, key: String, value: String) {
        if (!editable || expected != identity) return
        when (key) {
            "word" -> newWord = value
            "meaning" -> newMeaning = value
        }
        model.parentLibraryInputChanged()
    }

    /**
     * The root, preview and revision pages are reached through their own methods, not through
     * `show`.
     */
    fun show(page: String, id: String = "", field: String = "questions") {
        if (!editable || page !in pages || page in setOf("privateEdit", "privatePreview",
                "parentCourseRevision")) return
        if (page == "privateWord" || page == "privateMaterial") itemID = id
        if (page == "privateLesson") lessonID = id
        if (page == "privateQuestion") { questionID = id; questionField = field }
        notice = ""
        model.dismissParentKeyboard()
        model.parent.page = page
    }

    /**
     * Two async steps: native `normalize` on every title plus the new word, then a UUID. Both are
     * guarded by identity and request. Word and meaning are trimmed and captured first, so typing
     * during the wait does not change what gets added.
     */
    fun addWord() {
        if (!editable || !vocabulary || model.parent.page != "privateWords" ||
            newWord.isBlank() || newMeaning.isBlank()) return
        val selected = course!!
        val words = selected.objects("studyItems")
        val capturedWord = newWord.trim()
        val capturedMeaning = newMeaning.trim()
        val expectedIdentity = identity
        val read = request + 1
        this.request = read
        working = true
        notice = ""
        changed()
        port.call("normalize", obj("texts" to arr(words.map { it.optString("title") } + capturedWord))) { result ->
            if (!active || expectedIdentity != identity || read != this.request) return@call
            // The last key belongs to the new word. A result of the wrong length means the check
            // failed.
            val normalized = strings(result, "texts").map(::publicWordKey)
            if (!result.optBoolean("ok") || normalized.size != words.size + 1) {
                working = false
                notice = "单词尚未核对，请重试。"
                changed()
                return@call
            }
            // If the new word's key matches an existing word, nothing is added and the inputs are
            // cleared.
            if (normalized.dropLast(1).contains(normalized.last())) {
                working = false
                newWord = ""
                newMeaning = ""
                notice = "已有此单词，已保留原释义。需要调整时，请在下方列表中编辑。"
                changed()
                return@call
            }
            model.parentUUID { generated ->
                if (!active || expectedIdentity != identity || read != this.request) return@parentUUID
                working = false
                // The UUID must be exactly 36 hex digits or hyphens. The new id is `w-` followed
                // by the lowercased UUID, and the word goes to the end of the list captured before
                // normalizing.
                if (!Regex("[a-fA-F0-9-]{36}").matches(generated)) {
                    notice = "单词尚未保存，请重试。"
                    changed()
                    return@parentUUID
                }
                course!!.put("studyItems", arr(words + obj(
                    "id" to "w-${generated.lowercase()}", "kind" to "vocabulary", "title" to capturedWord,
                    "content" to capturedMeaning, "lessonIDs" to arr(emptyList<String>())
                )))
                newWord = ""
                newMeaning = ""
                notice = "已添加「$capturedWord」，排在列表最后。"
                changed()
            }
        }
    }

    fun openWordImport(expected: String = identity) {
        if (expected == identity && canAppend) {
            model.dismissParentKeyboard()
            library.importing.openForAppend(importIdentity)
        }
    }

    /**
     * Merges words recognized by an import. It validates everything, normalizes existing and
     * incoming titles together, appends new keys under their recognized id, and keeps existing
     * entries for duplicates while recording differing meanings. `done(null)` reports success and
     * `done(message)` a failure; a stale call returns without calling `done`.
     */
    fun mergeRecognizedWords(
        expected: String,
        incoming: List<JSONObject>,
        current: () -> Boolean,
        done: (String?) -> Unit
    ) {
        val selected = course ?: return
        if (expected != importIdentity || owner != model.rewardOwner || courseID != library.selectedID ||
                !vocabulary || needsLatest || !library.importing.targetsEditor(expected) || !current()) return
        // Between 1 and 300 entries, each valid with a `w-` id whose remainder passes
        // `courseUploadID`. Otherwise the whole batch is rejected.
        if (incoming.size !in 1..300 || incoming.any {
                !importedWordValid(it) || !it.optString("id").startsWith("w-") ||
                    !courseUploadID(it.optString("id").removePrefix("w-"))
            }) {
            done("识别词条不完整，请重新识别或拆分资料。"); return
        }
        val existing = selected.objects("studyItems")
        val read = ++request
        val normalize = port
        normalize.call("normalize", obj("texts" to arr(existing.map { it.optString("title") } +
            incoming.map { it.optString("text") }))) { normalized ->
            if (expected != importIdentity || read != request || selected !== course || owner != model.rewardOwner ||
                    courseID != library.selectedID || !current()) return@call
            val words = strings(normalized, "texts").map(::publicWordKey)
            if (!normalized.optBoolean("ok") || words.size != existing.size + incoming.size) {
                done("单词尚未核对，请重试，当前课程修改和原稿仍保留。")
                return@call
            }
            if (words.any { it.isBlank() }) {
                done("单词尚未核对，请重试，当前课程修改和原稿仍保留。")
                return@call
            }
            val merged = existing.map { copyJSON(it) }.toMutableList()
            val keys = LinkedHashMap<String, Int>()
            val conflicts = mutableListOf<WordConflict>()
            val conflictIDs = mutableSetOf<String>()
            // Maps each existing key to its index. If two existing words share a key, the later
            // index wins.
            existing.forEachIndexed { index, _ -> keys[words[index]] = index }
            incoming.forEachIndexed { index, recognized ->
                val key = words[existing.size + index]
                // Also catches repeats within the incoming list, because each new key is
                // registered as it is appended. Example: two existing words and incoming "cat"
                // twice; the first "cat" goes to index 2, and the second is checked against it.
                val duplicate = keys[key]
                if (duplicate != null) {
                    val word = merged[duplicate]
                    val meaning = recognized.optString("meaning").trim()
                    val conflict = WordConflict(
                        word.optString("id"), recognized.optString("text"),
                        word.optString("content"), meaning
                    )
                    // Records a conflict only when the trimmed meanings differ and this
                    // item/meaning pair was not already recorded.
                    if (word.optString("content").trim() != meaning && conflictIDs.add(conflict.id)) {
                        conflicts += conflict
                    }
                } else {
                    val identifier = recognized.optString("id")
                    // An incoming id that collides with an existing id aborts the merge before
                    // `studyItems` is written.
                    if (merged.any { it.optString("id") == identifier }) {
                        done("词条编号暂未核对，请重新识别。"); return@call
                    }
                    keys[key] = merged.size
                    merged += obj("id" to identifier, "kind" to "vocabulary",
                        "title" to recognized.optString("text"), "content" to recognized.optString("meaning"),
                        "lessonIDs" to arr(emptyList<String>()))
                    if (recognized.optString("example").isNotBlank()) {
                        merged.last().put("example", recognized.optString("example"))
                        merged.last().put("exampleTranslation",
                            recognized.optString("exampleTranslation"))
                    }
                }
            }
            selected.put("studyItems", arr(merged))
            wordConflicts = conflicts
            // Summary line plus one line per non-blank note. For example, 5 recognized words of
            // which 3 are new gives counts 5 and 3.
            mergeNote = (listOf("识别 ${incoming.size} 个单词，新增 ${merged.size - existing.size} 个；" +
                "重复词保留原编号和释义。请查看全部修改后保存。") +
                incoming.mapNotNull { word -> word.optString("note").takeIf { it.isNotBlank() }?.let {
                "${word.optString("text")}：$it" } }).joinToString("\n")
            done(null)
        }
    }

    /**
     * Adopting writes the incoming meaning and drops every conflict for that item, since a meaning
     * has been chosen. Rejecting drops only the one entry.
     */
    fun resolveWordConflict(expected: String, conflictID: String, adopt: Boolean) {
        if (expected != identity || !canAppend) return
        val conflict = wordConflicts.firstOrNull { it.id == conflictID } ?: return
        if (adopt) {
            val word = course!!.objects("studyItems").firstOrNull {
                it.optString("id") == conflict.itemID
            } ?: return
            word.put("content", conflict.incomingMeaning)
            wordConflicts = wordConflicts.filter { it.itemID != conflict.itemID }
        } else wordConflicts = wordConflicts.filter { it.id != conflict.id }
        changed()
    }

    /**
     * Marks one row on the word list as swiped open. The same id again does nothing.
     */
    fun revealWord(id: String, expected: String) {
        if (expected == identity && editable && vocabulary && model.parent.page == "privateWords" &&
            swipedWordID != id) {
            swipedWordID = id
            changed()
        }
    }

    /**
     * The id must be the word open on `privateWord`, or the swiped row on `privateWords`. The
     * deletion waits for confirmation and filters the list as it is at confirm time.
     */
    fun removeWord(expected: String = identity, id: String = itemID) {
        if (expected != identity || !editable || !vocabulary) return
        if (id.isEmpty()) return
        val currentID = when (model.parent.page) {
            "privateWord" -> itemID
            "privateWords" -> swipedWordID
            else -> return
        }
        if (id != currentID) return
        val selected = course ?: return
        val words = selected.objects("studyItems")
        if (words.none { it.optString("id") == id }) return
        ask(LearningNotice(
            "修改只保存在当前页面，核对全部修改并保存新版后生效。", "删除这个单词？", "删除单词", "取消", true
        )) {
            selected.put("studyItems", arr(selected.objects("studyItems").filter {
                it.optString("id") != id }))
            swipedWordID = ""
            wordConflicts = wordConflicts.filter { it.itemID != id }
            model.parent.page = "privateWords"
        }
    }

    /**
     * An outdated draft is shown as-is instead of being submitted. Otherwise a copy of the course
     * is posted with its base version, and any existing draft is named so the server replaces it.
     */
    fun prepare() {
        if (!editable || needsLatest || draftConflict || model.parent.page != "privateEdit") return
        oldDraft?.let { showPreview(it); return }
        val existingDraft = draft
        val selected = course!!
        val body = obj("baseVersion" to selected.optInt("version"), "course" to copyJSON(selected))
        existingDraft?.let {
            body.put("replaces", it.optString("id"))
            body.put("draftDigest", it.optString("digest"))
        }
        read("private-courses/$courseID/drafts", body) { result ->
            draft = copyJSON(result)
            // After a successful draft, the baseline matches `course`, so `refreshDraft` treats
            // the copy as unedited.
            baseline = course.toString()
            showPreview(result)
        }
    }

    /**
     * Compares a draft's `baseVersion` with the edited course; with no course every draft counts
     * as outdated.
     */
    private val JSONObject.outdated: Boolean get() = course?.let {
        optInt("baseVersion") != it.optInt("version")
    } ?: true

    /**
     * Requires a 36-character hex-or-hyphen id, a 64-digit lowercase hex digest, state `draft`, a
     * positive base version and a matching course id. It also needs a `diff` whose `total` equals
     * the number of changes; a missing `total` reads as -1 and fails.
     */
    private fun validDraft(value: JSONObject): Boolean {
        if (!Regex("[a-fA-F0-9-]{36}").matches(value.optString("id")) ||
            !Regex("[a-f0-9]{64}").matches(value.optString("digest")) ||
            value.optString("state") != "draft" || value.optInt("baseVersion") <= 0) return false
        val selected = value.optJSONObject("course") ?: return false
        if (selected.optString("id") != courseID) return false
        val result = value.optJSONObject("diff") ?: return false
        result.optJSONArray("changes") ?: return false
        val total = result.optInt("total", -1)
        return total == result.objects("changes").size
    }

    private fun showPreview(value: JSONObject) {
        if (!validDraft(value)) {
            notice = "草稿内容暂未核对，请重新读取。"
            return
        }
        preview = copyJSON(value)
        model.dismissParentKeyboard()
        model.parent.page = "privatePreview"
    }

    val canApply: Boolean get() = editable && !needsLatest && !draftConflict && model.parent.page == "privatePreview"

    /**
     * `expected` must be the same preview instance the caller displayed, so a replaced preview
     * cannot be published by an old tap.
     */
    fun apply(expected: JSONObject? = preview, expectedIdentity: String = identity) {
        val pending = preview ?: return
        if (expected !== pending || expectedIdentity != identity || !canApply ||
                !validDraft(pending)) return
        if (!preservesAssignments && (library.selected?.optInt("enrolledVersion") ?: 0) <= 0) {
            notice = "当前学习服务暂不支持保存没在学的课程。"
            changed()
            return
        }
        library.savePrivateDraft(courseID, pending)
    }

    /**
     * Called after publishing, and only acts for this course and draft. Example: loaded words w-1
     * and w-2, published w-1 to w-3 gives one added word, which triggers an informational dialog
     * before leaving.
     */
    fun applied(published: JSONObject, draftID: String) {
        if (!active || courseID != published.optString("id") || model.parent.page != "privatePreview" ||
                preview?.optString("id") != draftID) return
        val added = vocabularyIDs(published) - publishedWordIDs
        if (added.isNotEmpty()) {
            ask(LearningNotice(
                "下次排题起，新词会按每日新词量陆续加入。今天已安排的题可以继续做，已得积分会保留。",
                "已新增 ${added.size} 个单词", "完成"
            )) {
                leaveApplied()
            }
            return
        }
        leaveApplied()
    }

    private fun leaveApplied() {
        model.parent.page = returnPage
        // Reloads the catalog when returning to the catalog product page.
        if (returnPage == "parentCatalogProduct") library.catalogReload()
    }

    /**
     * Returns an empty set for courses that are not in vocabulary mode, and skips entries without
     * an id.
     */
    private fun vocabularyIDs(value: JSONObject): Set<String> {
        if (value.optString("mode") != "vocabulary") return emptySet()
        return value.objects("studyItems").mapNotNull { it.optString("id").takeIf(String::isNotEmpty) }
            .toSet()
    }

    /**
     * Maps a publish failure code to the same flags that `read` uses.
     */
    fun applyFailed(code: String) {
        if (!active) return
        if (code == "draft_changed") draftConflict = true
        if (code == "version_conflict") conflict = true
        if (code == "course_update_required") updateRequired = true
        changed()
    }

    /**
     * Asks first, then discards the draft on the server by digest. Only a confirmed `discarded`
     * result reloads the editor root.
     */
    fun discard() {
        val pending = preview ?: return
        if (!editable || model.parent.page != "privatePreview") return
        ask(LearningNotice("课程已保存的内容不受影响。", "删除这份草稿？", "删除草稿", "取消", true)) {
            read("private-courses/$courseID/drafts/${pending.optString("id")}/discard",
                obj("digest" to pending.optString("digest"))) { result ->
                if (result.optBoolean("discarded")) {
                    model.parent.page = "privateEdit"
                    load()
                }
                else notice = "草稿删除结果尚未确认，请重新读取。"
            }
        }
    }

    /**
     * Leaves the editor for the return page and refreshes the library. When returning to the
     * catalog, it also reselects the course there.
     */
    fun returnToCourseUpdate() {
        if (!active || !updateRequired || working) return
        val selectedID = courseID
        val page = returnPage
        model.parent.page = page
        if (page == "parentCatalog") library.catalogShow(selectedID)
        library.refresh()
    }

    /**
     * Offered only when something is stale or conflicting. Confirming discards local edits by
     * reloading from the root page.
     */
    fun latest() {
        if (!editable || (!needsLatest && !draftConflict)) return
        ask(LearningNotice(
            "当前页面尚未保存的修改会被丢弃。", "重新读取课程和草稿？", "重新读取", "取消", true
        )) {
            model.parent.page = "privateEdit"
            load()
        }
    }

    /**
     * An open confirmation makes `editable` false, so edits pause until it is answered.
     */
    private fun ask(notice: LearningNotice, action: () -> Unit) {
        confirmation = notice
        confirmationAction = action
        changed()
    }

    fun cancel(expected: LearningNotice) {
        if (confirmation === expected) {
            confirmation = null
            confirmationAction = null
            changed()
        }
    }

    /**
     * The dialog is cleared before the action runs, so the action sees no open confirmation. The
     * action still runs only if the session is active, idle and allowed.
     */
    fun confirm(expected: LearningNotice) {
        if (confirmation !== expected || !active || working || !library.canChange ||
            !model.parent.allowed()) return
        val action = confirmationAction
        confirmation = null
        confirmationAction = null
        action?.invoke()
        changed()
    }

    /**
     * Bumping `request` makes the pending `read` callback drop its result, whatever the server
     * did.
     */
    fun cancelWait() {
        if (!active || !working) return
        request += 1
        working = false
        notice = "已取消等待。服务端可能已保存草稿，请重新打开编辑课程核对。"
        changed()
    }

    /**
     * Returns false outside editor pages, so the caller handles it. Otherwise an open dialog is
     * closed first. Leaving a page also cancels any wait and discards a shown preview. The root
     * page returns to `returnPage`, and returning to the root starts a `refreshDraft` poll.
     */
    fun back(): Boolean {
        if (model.parent.page !in pages) return false
        confirmation?.let { cancel(it); return true }
        request += 1
        working = false
        if (model.parent.page == "privatePreview") preview = null
        val target = when (model.parent.page) {
            "privateQuestion" -> "privateLesson"
            "privateMaterial" -> "privateMaterials"
            "privateLesson" -> "privateLessons"
            "privateEdit" -> returnPage
            "privateWord" -> "privateWords"
            else -> "privateEdit"
        }
        model.parent.page = target
        if (target == "privateEdit") refreshDraft()
        return true
    }
}
