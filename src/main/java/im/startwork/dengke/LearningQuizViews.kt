/*
 * Renders the answer area of quiz questions: a typed answer that can switch to handwriting ink, a
 * math answer with its own keypad or the system keyboard plus a symbol bar, structured blank and
 * choice answers, and the plain question layout. renderQuizTextAnswer picks the input mode and
 * hands off to the keyboard, math or ink renderers. Every handler first checks that its view is
 * still mounted and the same question is still on screen, then writes through LearningController
 * edit methods. Math keys go through editMathKey against the input's selection, or on Harmony are
 * sent as numbered commands to a native input. The shared m.mathSymbolBar is set when the keypad
 * switches to the system keyboard and cleared on "123" or when the keypad is removed.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.base.event.renderViewDidRemoved
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.nvi.serialization.json.JSONArray
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.InputView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.TextInputState
import com.tencent.kuikly.core.views.View
import kotlin.math.max
import kotlin.math.min

/**
 * Keys of the bar shown above the system keyboard; "123" returns to the math keypad and every
 * other key is inserted as text.
 */
private val mathSymbolKeys = listOf("123", "×", "÷", "/", "(", ")")

/**
 * The width is capped at 1080, then side padding is removed, 32 per side from 768 up and 20 below:
 * 1200 gives 1080 - 64 = 1016, 800 gives 736, and 375 gives 335.
 */
fun quizContentWidth(width: Float): Float = min(1080f, width) - if (width >= 768f) 64f else 40f

/**
 * Attached reading materials take priority over the question's own skill field: any audio material
 * gives "听力", other materials give "阅读", and only without materials is the skill field mapped,
 * with unknown values giving an empty skill. If both parts are empty, the result is an empty
 * string.
 */
fun questionHeading(q: JSONObject, materials: List<JSONObject> = emptyList()): String {
    val reading = readingMaterials(q, materials)
    val skill = when {
        reading.any { it.optString("kind") == "audio" } -> "听力"
        reading.isNotEmpty() -> "阅读"
        else -> when (q.optString("skill")) {
            "spelling" -> "拼写"
            "listening" -> "听力"
            "meaning" -> "词义"
            "reading" -> "阅读"
            else -> ""
        }
    }
    val type = questionTypeTitle(q)
    // The skill is dropped when it would repeat the question type.
    return listOf(skill.takeIf { it != type } ?: "", type).filter { it.isNotEmpty() }.joinToString(" · ")
}

/**
 * Builds the answer header and the answer input for a typed answer. With an ink session, a mode
 * switch is added and the body is rebuilt whenever the chosen mode changes; without one, only the
 * keyboard or math input is shown. `correct` is null before grading and colours the input after
 * it.
 */
fun ViewContainer<*, *>.renderQuizTextAnswer(
    m: LearningController,
    question: JSONObject,
    wide: Boolean,
    locked: Boolean,
    correct: Boolean?,
) {
    // Handlers act only while this view is mounted and the same question is still shown.
    val identity = m.readingControlIdentity
    var mounted = true
    fun current(): Boolean = mounted &&
        identity == m.readingControlIdentity &&
        (if (m.screen == "practice") m.freeQuestion() else m.currentQuestion())?.optString("id") == question.optString("id")
    val inputMode = m.questionAnswerInput(question)
    // An ink session is created only when handwriting is among the available modes; otherwise ink
    // stays null and only keyboard paths render.
    val availableInput = answerInputModes(inputMode, InkDevice.available)
    val ink = if (availableInput.contains("handwriting")) m.inkSession(question, inputMode) else null
    fun mode(): String {
        // Read so that bindings on the mode also track the device revision.
        InkDevice.revision
        // A null selection, for example a stored mode that is not available, falls back to the
        // keyboard.
        return selectedAnswerInputMode(InkDevice.storedMode, inputMode, availableInput) ?: "keyboard"
    }
    ink?.also { session ->
        session.onText = { text -> if (current()) m.editHandwrittenAnswer(text) }
        // Bring the canvas in line with the typed draft unless the answer is locked or the canvas blocks submission.
        if (!locked && session.text != m.textAnswer && !session.blocksSubmission) {
            session.replaceText(m.textAnswer)
        }
        // The ink placement is refreshed here, after a switch in the header and on every rebuild
        // of the body, so it always matches the shown mode and the handwriting requirement.
        m.ink.place(mode(), inputMode?.requiresHandwriting == true)
    }
    val title = "答案"
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            marginBottom(12f)
        }
        event {
            // Clears the flag that current() checks, so callbacks that fire after removal change
            // nothing.
            renderViewDidRemoved(this) { mounted = false }
        }
        View {
            attr {
                flex(1f)
            }
            Text {
                attr {
                    text(title)
                    accessibility(title)
                    fontSize(if (wide) 16f else 14f)
                    fontFamily("PlusJakartaSans-Bold")
                    fontWeightBold()
                    color(Design.forest)
                }
            }
        }
        ink?.let { session ->
            renderAnswerModeSwitch(wide, availableInput, ::mode, { current() && !locked && !session.isDrawing }) {
                if (current() && !locked) {
                    InkDevice.choose(it)
                    m.ink.place(mode(), inputMode?.requiresHandwriting == true)
                }
            }
        }
    }
    ink?.also { session ->
        vbind(::mode) {
            m.ink.place(mode(), inputMode?.requiresHandwriting == true)
            val mode = mode()
            if (mode == "handwriting") {
                renderInkAnswer(m, question, session, availableInput, wide, { locked }, correct, ::current)
            } else {
                renderQuizTextAnswerKeyboard(inputMode, question, m, wide, locked, correct, ::current)
            }
        }
    } ?: renderQuizTextAnswerKeyboard(inputMode, question, m, wide, locked, correct, ::current)
}

private fun ViewContainer<*, *>.renderQuizTextAnswerKeyboard(
    inputMode: AnswerInputConfiguration?,
    question: JSONObject,
    m: LearningController,
    wide: Boolean,
    locked: Boolean,
    correct: Boolean?,
    current: () -> Boolean,
) {
    // A math input profile or a question answered as math text gets the math input; everything
    // else gets the plain keyboard field.
    if (inputMode?.profile == "math" || answersMathAsText(question)) {
        renderMathTextAnswer(m, question, wide, locked, correct, current)
    } else {
        renderKeyboardAnswer(m, question, wide, locked, correct, current)
    }
}

/**
 * Draws a rounded field and returns its InputView so the math path can read and set its text
 * state. Before grading (correct null) it is white with a transparent border; after grading it is
 * green or coral. A non-null mathSystemKeyboard marks math use: a number keyboard type, a
 * 2000-character limit, and a prop that reports whether the system keyboard is active.
 */
private fun ViewContainer<*, *>.renderKeyboardAnswer(
    m: LearningController,
    question: JSONObject,
    wide: Boolean,
    locked: Boolean,
    correct: Boolean?,
    current: () -> Boolean,
    mathSystemKeyboard: (() -> Boolean)? = null,
): InputView {
    val background = when (correct) {
        true -> Design.okSoft
        false -> Design.coralSoft
        else -> Color.WHITE
    }
    val border = when (correct) {
        true -> Design.ok
        false -> Design.coral
        else -> Color.TRANSPARENT
    }
    // The mounted input is handed back to the caller.
    lateinit var textInput: InputView
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            paddingLeft(if (wide) 24f else 16f)
            paddingRight(if (wide) 24f else 16f)
            borderRadius(16f)
            backgroundColor(background)
            border(Border(2f, BorderStyle.SOLID, border))
            accessibility("答案输入区")
        }
        Input {
            // Assigned while the child is built, so it is set before the return below.
            textInput = this
            val answer = m.textAnswer
            attr {
                flex(1f)
                height(if (wide) 96f else 72f)
                fontSize(if (wide) 36f else 24f)
                fontWeightBold()
                text(answer)
                placeholder("在这里输入答案")
                accessibility("在这里输入答案")
                color(Design.ink)
                placeholderColor(Design.faint)
                backgroundColor(background)
                editable(!locked)
                returnKeyTypeDone()
                if (mathSystemKeyboard != null) {
                    keyboardTypeNumber()
                    maxTextLength(2000)
                    // The prop is set only while unlocked and takes the lambda's value each time
                    // the attributes are evaluated.
                    if (!locked) setProp("dengkeMathSystemKeyboard", mathSystemKeyboard())
                }
            }
            // The page parameter enables a host keyboard hint for non-math fields only, "english"
            // or "normal" depending on the question.
            if (mathSystemKeyboard == null && pager.pageData.params.optBoolean("answerKeyboardAdapter")) {
                attr {
                    val mode = if (englishAnswerKeyboard(question, m.questionAnswerInput(question))) "english" else "normal"
                    setProp("dengkeAnswerKeyboard", mode)
                }
            }
            event {
                textDidChange {
                    // Skip changes once locked, after the question changed, or when the text already matches.
                    if (!locked && current() && it.text != m.textAnswer) {
                        m.editAnswer(it.text)
                    }
                }
                inputReturn {
                    if (!locked && current()) {
                        // The return key submits only through the same checks as any other text
                        // submission.
                        submitTextAnswer(m, question)
                    }
                }
            }
        }
    }
    return textInput
}

/**
 * Submits only when the controller is not busy, question images are ready, handwriting is not
 * required and the answer is ready; otherwise the request is silently dropped. The practice screen
 * uses free-practice submission and every other screen uses the normal one.
 */
private fun submitTextAnswer(m: LearningController, question: JSONObject) {
    if (!m.busy && m.questionImagesReady() && !m.questionRequiresHandwriting(question) && m.answerReady(question)) {
        if (m.screen == "practice") m.submitFreePractice() else m.submit()
    }
}

/**
 * Rebuilds whenever the controller's symbol bar changes and draws it only while that bar reports
 * enabled. On wide screens the bar is at most 420 wide, centred.
 */
fun ViewContainer<*, *>.renderMathSymbolBar(m: LearningController, contentWidth: Float, wide: Boolean) {
    vbind({ m.mathSymbolBar }) {
        val bar = m.mathSymbolBar
        if (bar?.enabled() == true) {
            View {
                attr {
                    width(if (wide) min(420f, contentWidth) else contentWidth)
                    alignSelfCenter()
                    paddingBottom(4f)
                }
                mathTextKeyRow(
                    mathSymbolKeys,
                    bar.enabled,
                    enter = bar.enter,
                )
            }
        }
    }
}

/**
 * Applies one keypad key to the text and selection and returns the new text with a collapsed
 * cursor, or null when nothing should change. Example: "12" with the whole text selected (0, 2)
 * and key "×" becomes "×" with the cursor at 1. For "⌫" with an empty selection, the last
 * character before the cursor is removed, whose length lastCharacterLength supplies.
 */
fun editMathKey(text: String, selectionStart: Int, selectionEnd: Int, key: String): TextInputState? {
    // A lower bound below 0 or past the end moves the edit to the end; the upper bound is clamped
    // into [from, length], so reversed selections also work.
    val from = min(selectionStart, selectionEnd).takeIf { it in 0..text.length } ?: text.length
    val to = max(selectionStart, selectionEnd).coerceIn(from, text.length)
    val start = if (key == "⌫" && from == to) {
        from - lastCharacterLength(text.take(from))
    } else {
        from
    }
    val replacement = if (key == "⌫") "" else key
    val updated = text.replaceRange(start, to, replacement)
    // Null is returned when the result would exceed 2000 characters or when nothing happened, such
    // as "⌫" at position 0 with no selection; callers then skip the edit.
    if (updated.length > 2000 || (updated == text && start == to)) return null
    val cursor = start + replacement.length
    return TextInputState(updated, cursor, cursor)
}

private fun ViewContainer<*, *>.renderMathTextAnswer(
    m: LearningController,
    question: JSONObject,
    wide: Boolean,
    locked: Boolean,
    correct: Boolean?,
    current: () -> Boolean,
) {
    // Observable so that layouts bound to it rebuild: false shows the custom keypad and true shows
    // the system keyboard with the symbol bar.
    val state = object {
        var systemKeyboard by observable(false)
    }
    // Keys act only while this question is current, the reader is active and the answer is
    // unlocked; the symbol bar also needs the system keyboard.
    val isActive = { current() && m.readerActive && !locked }
    val symbolBarEnabled = { isActive() && state.systemKeyboard }
    val enqueueKey: (String) -> Unit
    // On Harmony a native math input holds the text and selection, and keys reach it as commands
    // through a prop.
    if (ClientIdentity.platform == "harmony") {
        val keyCommand = object {
            var value by observable("")
        }
        var nextSequence = 0
        var harmonySelection: Pair<Int, Int>? = null
        val background = when (correct) {
            true -> Design.okSoft
            false -> Design.coralSoft
            else -> Color.WHITE
        }
        val border = when (correct) {
            true -> Design.ok
            false -> Design.coral
            else -> Color.TRANSPARENT
        }
        val height = if (wide) 96f else 72f
        val fontSize = if (wide) 36 else 24
        View {
            attr {
                paddingLeft(if (wide) 24f else 16f)
                paddingRight(if (wide) 24f else 16f)
                borderRadius(16f)
                backgroundColor(background)
                border(Border(2f, BorderStyle.SOLID, border))
            }
            // A locked answer is shown as static text, with the placeholder in a faint colour when
            // empty, and no native input or handlers.
            if (locked) {
                val text = m.textAnswer
                View {
                    attr {
                        minHeight(height)
                        justifyContentCenter()
                    }
                    systemText(text.ifEmpty { "在这里输入答案" }, fontSize.toFloat(), if (text.isEmpty()) Design.faint else Design.ink, true)
                }
                return@View
            }
            vbind({ state.systemKeyboard }) {
                // Cleared before the input is recreated so that a remounted input does not replay
                // the last key command.
                keyCommand.value = ""
                val useSystemKeyboard = state.systemKeyboard
                val initialText = m.textAnswer
                // A remounted input restores the last reported native selection.
                val initialSelection = harmonySelection ?: (initialText.length to initialText.length)
                // Recreated whenever the system-keyboard flag flips, using the current answer as
                // its starting text.
                addChild(HarmonyMathTextInput()) {
                    var mounted = true
                    attr {
                        height(height)
                        setProp(
                            "mathInputConfig",
                            obj(
                                "text" to initialText,
                                "fontSize" to fontSize,
                                "enabled" to true,
                                "systemKeyboard" to useSystemKeyboard,
                                "start" to initialSelection.first,
                                "end" to initialSelection.second,
                            ).toString(),
                        )
                        // Bound to the observable command, so each new value from enqueueKey is
                        // pushed to the native input.
                        setProp("mathInputKey", keyCommand.value)
                    }
                    event {
                        renderViewDidRemoved(this) { mounted = false }
                        register("mathInputChange") { params ->
                            if (mounted && isActive()) {
                                (params as? JSONObject)?.optString("text")?.takeIf { it != m.textAnswer }?.let(m::editAnswer)
                            }
                        }
                        register("mathInputSelection") { params ->
                            if (mounted && isActive()) {
                                (params as? JSONObject)?.let {
                                    // Kept so that the next recreated input starts from this
                                    // selection.
                                    harmonySelection = it.optInt("start") to it.optInt("end")
                                }
                            }
                        }
                        register("mathInputSubmit") {
                            if (mounted && isActive()) {
                                submitTextAnswer(m, question)
                            }
                        }
                    }
                }
            }
        }
        enqueueKey = {
            nextSequence += 1
            // The sequence prefix makes a repeated key a new command for the native input.
            keyCommand.value = "$nextSequence:$it"
        }
    } else {
        // Other platforms reuse the plain field in math mode and edit it directly.
        val textInput = renderKeyboardAnswer(m, question, wide, locked, correct, current) { state.systemKeyboard }
        // Pending keys wait here while an earlier key is still being applied.
        val pending = ArrayDeque<String>()
        var applying = false
        // Keys are applied one at a time, each against the input's current selection.
        fun flush() {
            // Keys stay queued while a read is in flight or the input is inactive; a queue left by
            // inactivity is resumed by the next key press.
            if (applying || !isActive()) return
            val key = pending.removeFirstOrNull() ?: return
            applying = true
            // The input state arrives asynchronously. The key is dropped if the stored answer no
            // longer matches the snapshot, so an edit made in between is never overwritten. The
            // next queued key is then processed.
            textInput.getTextInputState { snapshot ->
                if (isActive() && m.textAnswer == snapshot.text) {
                    editMathKey(snapshot.text, snapshot.selectionStart, snapshot.selectionEnd, key)?.let { edit ->
                        if (edit.text != snapshot.text) m.editAnswer(edit.text)
                        textInput.setTextInputState(edit)
                    }
                }
                applying = false
                flush()
            }
        }
        enqueueKey = { key ->
            pending += key
            flush()
        }
    }
    // "123" returns to the custom keypad and clears the shared bar; every other key goes through
    // the same path as the keypad.
    val symbolBar = MathSymbolBar(symbolBarEnabled) { key ->
        if (key == "123") {
            state.systemKeyboard = false
            m.mathSymbolBar = null
        } else {
            enqueueKey(key)
        }
    }
    // Only an unlocked answer gets the keypad.
    if (!locked) View {
        event {
            // Release the symbol bar when this keypad goes away.
            renderViewDidRemoved(this) {
                // The bar is cleared only if it is still this keypad's bar, so a bar published by
                // a newer question survives.
                if (m.mathSymbolBar === symbolBar) m.mathSymbolBar = null
            }
        }
        vbind({ state.systemKeyboard }) {
            // The keypad is hidden while the system keyboard is in use.
            if (state.systemKeyboard) return@vbind
            for (row in listOf(listOf("1", "2", "3", "+", "⌫"), listOf("4", "5", "6", "-", "("), listOf("7", "8", "9", "×", ")"), listOf("ABC", "0", ".", "÷", "/"))) {
                // "ABC" switches to the system keyboard and publishes this keypad's symbol bar;
                // every other key is queued.
                mathTextKeyRow(row, isActive, true) { key ->
                    if (key == "ABC") {
                        state.systemKeyboard = true
                        m.mathSymbolBar = symbolBar
                    } else {
                        enqueueKey(key)
                    }
                }
            }
        }
    }
}

/**
 * Lays out one row of equal-width keys. Colour and size come from the key kind: digits, "123", the
 * "ABC" and "⌫" actions, or symbols. `keypad` marks the taller custom keypad, as opposed to the
 * symbol bar. `enter` always receives the raw key string.
 */
fun ViewContainer<*, *>.mathTextKeyRow(
    keys: List<String>,
    enabled: () -> Boolean,
    keypad: Boolean = false,
    enter: (String) -> Unit,
) {
    View {
        attr {
            flexDirectionRow()
            marginTop(6f)
        }
        keys.forEachIndexed { index, key ->
            val digit = key.length == 1 && key[0] in '0'..'9'
            val action = key == "ABC" || key == "⌫"
            val activeMathBar = key == "123"
            // "+" and "-" are displayed with different glyphs, but enter still receives "+" and
            // "-".
            val shown = when (key) {
                "+" -> "＋"
                "-" -> "−"
                else -> key
            }
            // Spoken labels for keys whose character alone would be unclear; digits and other keys
            // are read as they are.
            val label = when (key) {
                "⌫" -> "删除"
                "123" -> "回到数学键盘"
                "ABC" -> "切换到系统键盘"
                "+" -> "加号"
                "-" -> "减号"
                "(" -> "左括号"
                ")" -> "右括号"
                "×" -> "乘号"
                "÷" -> "除号"
                "." -> "小数点"
                "/" -> "分数线"
                else -> key
            }
            View {
                attr {
                    flex(1f)
                    height(if (keypad) 50f else 44f)
                    if (index > 0) marginLeft(6f)
                    allCenter()
                    borderRadius(8f)
                    backgroundColor(
                        when {
                            // When a key matches more than one kind, the first matching case wins:
                            // digit, then "123", then action.
                            digit -> Color.WHITE
                            activeMathBar -> Design.forest
                            action -> Design.line
                            else -> Design.mintSoft
                        },
                    )
                    accessibility(label)
                    accessibilityRole(AccessibilityRole.BUTTON)
                }
                val textColor = if (activeMathBar) Color.WHITE else if (digit || action) Design.ink else Design.forest
                systemText(
                    shown,
                    if (digit && keypad) 26f else if (key.length > 1) 17f else 24f,
                    textColor,
                    weight = if (digit) 500 else 600,
                )
                // The fraction key on the keypad gets a small caption under its glyph.
                if (keypad && key == "/") systemText("分数", 10f, textColor, weight = 500)
                if (key == "⌫") {
                    // Each touch-down starts a new token and a first repeat after 500 ms, followed
                    // by repeats every 100 ms while the token is unchanged. Touch-up, cancel and
                    // removal bump the token, which ends the chain. A tap shorter than 500 ms
                    // deletes once through click. Holding for 750 ms deletes once at 500 ms, and
                    // the click on release is skipped because deleting is set.
                    val pagerId = pagerId
                    var token = 0
                    var deleting = false
                    // Holding delete repeats after a delay; the click that ends a repeat does not delete again.
                    fun schedule(target: Int, delay: Int) {
                        setTimeout(pagerId, delay) {
                            if (token == target && enabled()) {
                                deleting = true
                                enter(key)
                                schedule(target, 100)
                            }
                        }
                    }
                    event {
                        touchDown {
                            deleting = false
                            schedule(++token, 500)
                        }
                        touchUp {
                            token += 1
                        }
                        touchCancel {
                            token += 1
                        }
                        renderViewDidRemoved(this) { token += 1 }
                        click {
                            if (!deleting && enabled()) enter(key)
                            deleting = false
                        }
                    }
                } else {
                    // Other keys fire once per click, and only while enabled.
                    event { click { if (enabled()) enter(key) } }
                }
            }
        }
    }
}

/**
 * Returns the question and materials for the plain (non-reading) layout, or null whenever that
 * layout does not apply. This happens in card practice, while a video is watched, while a task
 * installation blocks, while pending or in conflict, on screens other than practice and task, and
 * for task phases other than "first" and "makeup" unless review feedback is shown. Questions with
 * reading materials also get null.
 */
fun plainQuestionSurface(m: LearningController): ReadingSurface? {
    if (m.isCardPractice || m.questionVideo.watching || m.taskInstallation.blocks || m.pending || m.conflict) return null
    val question: JSONObject
    val materials: List<JSONObject>
    when (m.screen) {
        "practice" -> {
            question = m.freeQuestion() ?: return null
            materials = m.currentPracticeMaterials()
        }
        "task" -> {
            val phase = m.task.optString("phase")
            if (phase !in listOf("first", "makeup") && m.reviewFeedback == null) return null
            question = m.currentQuestion() ?: return null
            materials = objects(m.displayTask(), "materials")
        }
        else -> return null
    }
    if (readingMaterials(question, materials).isNotEmpty()) return null
    // The key joins the reading identity and the question id, so it changes when either one
    // changes.
    return ReadingSurface(question, materials, m.readingControlIdentity + "|" + question.optString("id"))
}

/**
 * Rebuilds the frame only when the width crosses 768; header and answer content rebuild separately
 * whenever version changes.
 */
fun ViewContainer<*, *>.renderPlainQuestionLayout(
    question: JSONObject,
    width: () -> Float,
    version: () -> Int,
    header: ViewContainer<*, *>.() -> Unit,
    answers: ViewContainer<*, *>.() -> Unit,
) {
    vbind({ width() >= 768f }) {
        val wide = width() >= 768f
        // Wide layouts place prompt and answers side by side, except for text questions.
        val split = wide && question.optString("type") != "text"
        View {
            attr {
                flex(1f)
                this.width(min(1080f, width()))
                alignSelfCenter()
                paddingLeft(if (wide) 32f else 20f)
                paddingRight(if (wide) 32f else 20f)
                paddingTop(if (wide) 24f else 12f)
                if (split) flexDirectionRow()
            }
            if (split) {
                List { attr { flex(1f) }; View { attr { paddingBottom(24f) }; vbind(version) { header() } } }
                List { attr { width(448f); marginLeft(32f) }; View { attr { paddingBottom(24f) }; vbind(version) { answers() } } }
            } else {
                List {
                    attr { flex(1f) }
                    // In a single column, a 24 or 20 spacer separates the header from the answers
                    // inside one scrolling list.
                    View { attr { paddingBottom(24f) }; vbind(version) { header(); View { attr { height(if (wide) 24f else 20f) } }; answers() } }
                }
            }
        }
    }
}

/**
 * The same string is set as the Harmony accessibility focus id on each unlocked choice row.
 */
fun structuredChoiceFocusID(index: Int): String = "structured-choice-$index"

/**
 * Renders one card per label: a text field for "blanks" responses and a tappable choice row
 * otherwise. It renders nothing when the question has no structured response. Values come from the
 * draft of the current text answer, indexed by label position, so the draft is expected to supply
 * one entry per label.
 */
fun ViewContainer<*, *>.renderStructuredAnswer(
    m: LearningController,
    question: JSONObject,
    locked: Boolean,
) {
    val response = LearningStructuredResponse.from(question) ?: return
    // Captured at render time and passed to every edit, so edits carry the identity this card was
    // built with.
    val identity = m.mathAnswerIdentity
    val fields = response.draft(m.textAnswer)
    response.labels.forEachIndexed { index, label ->
        structuredAnswerCard(label, labelInput = response.kind == "blanks") {
            if (response.kind == "blanks") {
                var mounted = true
                event { renderViewDidRemoved(this) { mounted = false } }
                View {
                    attr {
                        marginTop(6f)
                        borderRadius(6f)
                        border(Border(1f, BorderStyle.SOLID, Design.line))
                        paddingLeft(8f)
                        paddingRight(8f)
                    }
                    Input {
                        attr {
                            height(40f)
                            fontSize(17f)
                            text(fields[index])
                            placeholder("填写答案")
                            accessibility(label)
                            setProp("dengkeAnswerAccessibilityLabel", label)
                            color(Design.ink)
                            editable(!locked)
                            returnKeyTypeDone()
                        }
                        event {
                            textDidChange {
                                // Edits stop after removal or when locked.
                                if (mounted && !locked) m.editStructuredField(identity, index, it.text, false)
                            }
                        }
                    }
                }
            } else {
                // An unchosen field shows "请选择" and is announced as "未选择".
                val chosen = response.choice(fields[index])
                View {
                    val row = this
                    attr {
                        flexDirectionRow()
                        alignItemsCenter()
                        minHeight(44f)
                        paddingLeft(12f)
                        paddingRight(12f)
                        marginTop(6f)
                        borderRadius(10f)
                        backgroundColor(Design.mintSoft)
                        accessibility("$label，${chosen ?: "未选择"}")
                        accessibilityRole(AccessibilityRole.BUTTON)
                        // Harmony gets a stable id for moving accessibility focus to this choice.
                        if (!locked && pager.pageData.params.optString("clientPlatform") == "harmony") setProp(
                            "dengkeAccessibilityFocusID",
                            structuredChoiceFocusID(index),
                        )
                    }
                    Text {
                        attr {
                            text(chosen ?: "请选择")
                            fontSize(16f)
                            color(Design.deep)
                            flex(1f)
                        }
                    }
                    symbol("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADDElEQVR4nO3Y3U0jMRSG4fNVQKhwTQVABUAHoQLbFRIqYF8rOxKEOE4y/olWfqSjc0PG4/eOkU0nzUAFM1DBDFQwAxXMQAUzUMEMVDADFdxEoK+vrw3rhXG2FyQ9s4e7lUCe5eynFOmBPZSYoTJxFsMjiRmmEGcxNJKYIc6MsxgWSUx3F8ZZDIkkpqsr4yy6RxLTzRlxIpP8YXK6RhLTxTlxJDkDfxvsRiKJaY4Le5azvKh/cRb8JtgNRBLTFBf1LGd5UQdxFvw22OBIYprhgp7lLC8qE2fBM4INjCSmCS7mWc7yogpxFjwr2KBIYqrjQp7lLC/qzDgLnhlsQCQxVXERz3KWF3VhnAXPDtY5kphquIBnOcuLujLOgjOCdYwkpgpefMt6ZHKiVsZZcFaw05HeOeuJvVrNQB+sDXNMVKU4C84Llo+047x79mo1A+1Yd8yhqMpxFpwZ7HikT87csFerGWjLemS+i2oUZ8G5wX5HepP0ahVUC5TwsimSs71trZcsaXlu1UD/oxmoYAYqmIEKZqCCGahgBiqYgQpmoIIZqGAGKpiBCqoF4h/GDeuFcbaXvuw9s5tqfW7NQFvW4eeO9LIP7GY417Oc/fTOuU/s1cRUwYt+sDbMoWaROPNYnGTHmffs1cRUwcvuWHfMMdUjcV4uTvLJeRv2amKq4IW3rEcmp1okzjoVJ3lTpY9mYqrhxYP9/vz53epInOFZzvKiKn7mFVMVFwjWKBLP9ixneVEV4yRiquMiwSpH4pme5SwvqnKcREwTXChYpUg8y7Oc5UU1iJOIaYaLBVsZiWd4lrO8qEZxEjFNccFgV0bit57lLC+qYZxETHNcNNiFkfiNZznLi2ocJxHTBRcOdmYk/taznOVFdYiTiOmGiwcrRLI9Z3lRneIkXQMlZ0Q6JapjnKR7oOTKSFGd4yRDAiUXRooaECcZFig5M1LUoDjJ0EBJIVLUwDjJ8EBJJlLU4DjJTQRKiJS+Jznb2xLn1W7AzQS6VTNQwQxUMAMVzEAFM1DBDFQwAxXMQAV/AXITVlj8xoSgAAAAAElFTkSuQmCC", 16f, Design.deep)
                    if (!locked) {
                        // Unlocked rows are registered with the page by identity and index while
                        // mounted. A click passes a callback that moves focus back to this choice,
                        // and a provider of the row's converted frame.
                        val page = pager as? LearningPage
                        page?.attachStructuredChoice(identity, index, row)
                        event {
                            renderViewDidRemoved(this) { page?.detachStructuredChoice(identity, index, row) }
                            click {
                                m.chooseStructuredAnswer(
                                    identity,
                                    index,
                                    { page?.focusStructuredChoice(m, identity, index) },
                                ) { row.convertFrame(row.frame, null) }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Builds a white rounded card with a bold label followed by the given content.
 */
fun ViewContainer<*, *>.structuredAnswerCard(
    label: String,
    labelInput: Boolean = false,
    content: ViewContainer<*, *>.() -> Unit = {},
) {
    View {
        attr {
            padding(14f)
            borderRadius(16f)
            backgroundColor(Color.WHITE)
            marginBottom(12f)
        }
        Text {
            attr {
                text(label)
                fontSize(17f)
                color(Design.ink)
                fontFamily("PlusJakartaSans-Bold")
                fontWeight700()
                if (labelInput && pager.pageData.params.optString("clientPlatform") == "android") {
                    // On Android the label is marked as the accessibility source for the answer inputs.
                    setProp("dengkeAnswerAccessibilitySource", label)
                }
            }
        }
        content()
    }
}

/**
 * A row of the offered answer modes ("键盘", "手写"); the chosen one is filled. It redraws when the
 * mode changes, and a tap on another mode reaches choose only while enabled() holds.
 */
private fun ViewContainer<*, *>.renderAnswerModeSwitch(
    wide: Boolean,
    modes: List<String>,
    mode: () -> String,
    enabled: () -> Boolean,
    choose: (String) -> Unit,
) {
    View {
        attr {
            flexDirectionRow()
            borderRadius(12f)
            backgroundColor(Design.line)
            padding(3f)
        }
        vbind(mode) {
            val selected = mode()
            modes.forEach { option ->
                val title = if (option == "handwriting") "手写" else "键盘"
                View {
                    attr {
                        minHeight(36f)
                        paddingLeft(if (wide) 16f else 12f)
                        paddingRight(if (wide) 16f else 12f)
                        borderRadius(10f)
                        allCenter()
                        backgroundColor(if (option == selected) Color.WHITE else Color.TRANSPARENT)
                        accessibilityRole(AccessibilityRole.BUTTON)
                        accessibility(if (option == selected) "$title，已选中" else title)
                    }
                    Text {
                        attr {
                            text(title)
                            fontSize(if (wide) 15f else 13f)
                            if (option == selected) fontWeightBold()
                            color(if (option == selected) Design.forest else Design.soft)
                        }
                    }
                    event { click { if (option != mode() && enabled()) choose(option) } }
                }
            }
        }
    }
}

/**
 * The handwriting answer: the recognized text, the writing canvas and the tools that the session
 * allows at the moment, with a line telling what the session is doing. Everything but the canvas
 * redraws on InkDevice.revision, which every change of the session bumps; the canvas is rebuilt
 * only for a new canvas revision or lock state, so strokes in progress stay. Strokes and taps act
 * only while the same question is current and the answer is not locked.
 */
private fun ViewContainer<*, *>.renderInkAnswer(
    m: LearningController,
    question: JSONObject,
    session: AnswerInkSession,
    modes: List<String>,
    wide: Boolean,
    locked: () -> Boolean,
    correct: Boolean?,
    current: () -> Boolean,
) {
    val identity = "${question.optString("id")}|${session.hashCode()}"
    fun usable(): Boolean = current() && !locked()
    val border = when (correct) {
        true -> Design.ok
        false -> Design.coral
        else -> Design.line
    }
    View {
        attr {
            borderRadius(16f)
            backgroundColor(Color.WHITE)
            border(Border(2f, BorderStyle.SOLID, border))
            padding(if (wide) 16f else 12f)
            accessibility("手写答案")
        }
        vbind({
            InkDevice.revision
            "${session.text}|${session.isRecognizing}|${session.needsRewrite}|${session.isRestoring}|${session.saveFailed}|${session.language}"
        }) {
            Text {
                attr {
                    text(session.text.ifEmpty { "在下面写出答案" })
                    fontSize(if (wide) 32f else 24f)
                    fontWeightBold()
                    color(if (session.text.isEmpty()) Design.faint else Design.ink)
                    accessibility(if (session.text.isEmpty()) "还没有写出答案" else "识别结果，${session.text}")
                }
            }
            val status = when {
                session.isRestoring -> "正在恢复笔迹…"
                session.isRecognizing -> "正在识别…"
                session.needsRewrite -> "没有认出来，请擦掉重写，或点“再识别一次”。"
                m.ink.requiresBoard && !InkDevice.ready(session.language) -> "手写识别还在准备，请稍候。"
                session.saveFailed -> "笔迹没能保存到本机，离开本题后需要重写。"
                else -> ""
            }
            if (status.isNotEmpty()) {
                View {
                    attr { marginTop(6f) }
                    Text { attr { text(status); fontSize(13f); color(if (session.needsRewrite || session.saveFailed) Design.coral else Design.soft) } }
                }
            }
        }
        vbind({
            InkDevice.revision
            "${session.canvasRevision}|${locked()}"
        }) {
            addChild(InkCanvasView()) {
                attr {
                    marginTop(12f)
                    height(if (wide) 240f else 180f)
                    borderRadius(12f)
                    backgroundColor(Design.paper)
                    accessibility("答案手写区")
                    setProp(
                        "inkConfig",
                        obj(
                            "session" to identity,
                            "canvas" to session.canvasRevision,
                            "enabled" to !locked(),
                            "guides" to true,
                            "strokes" to arr(session.strokes.map { stroke -> arr(stroke.toList()) }),
                        ).toString(),
                    )
                }
                event {
                    register("inkStroke") { payload ->
                        val stroke = payload as? JSONObject ?: return@register
                        // A message from an earlier session or canvas is dropped.
                        if (!usable() || stroke.optString("session") != identity || stroke.optInt("canvas") != session.canvasRevision) return@register
                        when (stroke.optString("phase")) {
                            "begin" -> session.beginStroke()
                            "end" -> {
                                val values = runCatching { JSONArray(stroke.optString("points")) }.getOrNull() ?: return@register
                                session.endStroke(DoubleArray(values.length()) { values.optDouble(it) })
                            }
                            "cancel" -> session.cancelStroke()
                        }
                    }
                }
            }
        }
        vbind({
            InkDevice.revision
            "${session.canUndo}|${session.canClearAnswer}|${session.canContinueWriting}|${session.canDeleteText}|${session.canRedoTextEdit}|${session.needsRewrite}|${session.language}|${m.ink.moreOpen}|${locked()}"
        }) {
            View {
                attr {
                    flexDirectionRow()
                    flexWrapWrap()
                    marginTop(12f)
                }
                inkTool("撤销", session.canUndo && !locked()) { if (usable()) session.undo() }
                inkTool("清除", session.canClearAnswer && !locked()) { if (usable()) session.clearAnswer() }
                inkTool("接着写", session.canContinueWriting && !locked()) { if (usable()) session.continueWriting() }
                if (session.needsRewrite) inkTool("再识别一次", !locked()) { if (usable()) session.retryRecognition() }
                if (session.canSelectLanguage) {
                    val english = session.language == "en"
                    inkTool(if (english) "写中文" else "写英文", !locked()) {
                        if (usable()) session.selectLanguage(if (english) "zh-Hani-CN" else "en")
                    }
                }
                inkTool(if (m.ink.moreOpen) "收起" else "更多", !locked()) { if (usable()) m.ink.toggleMore() }
                if (m.ink.moreOpen) {
                    inkTool("删除", session.canDeleteText && !locked()) { if (usable()) session.deleteBackward() }
                    inkTool("空格", !session.blocksSubmission && !locked()) { if (usable()) session.insertSpace() }
                    inkTool("重做", session.canRedoTextEdit && !locked()) { if (usable()) session.redoTextEdit() }
                }
            }
        }
    }
}

/** One small tool button of the handwriting answer; a disabled one is faded and ignores taps. */
private fun ViewContainer<*, *>.inkTool(title: String, enabled: Boolean, action: () -> Unit) {
    View {
        attr {
            minHeight(40f)
            paddingLeft(14f)
            paddingRight(14f)
            marginRight(8f)
            marginBottom(8f)
            borderRadius(20f)
            allCenter()
            backgroundColor(Design.mintSoft)
            opacity(if (enabled) 1f else 0.4f)
            accessibilityRole(AccessibilityRole.BUTTON)
            accessibility(title)
        }
        Text { attr { text(title); fontSize(14f); fontWeightBold(); color(Design.forest) } }
        if (enabled) event { click { action() } }
    }
}
