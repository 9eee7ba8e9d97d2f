/*
 * Handles a custom "dengkeVerificationInput" property on Kuikly-rendered EditTexts. "phone" adds
 * phone autofill, a plain text key listener and digit spacing, and "oneTimeCode" adds the code
 * hint and extra IME flags. The first set on an input records its original hints, autofill
 * importance and IME options. Phone-only state is kept separately, so switching to oneTimeCode or
 * calling reset removes it cleanly. A static helper scrolls the focused verification input into
 * view while the keyboard is open.
 */
package im.startwork.dengke

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.Editable
import android.text.InputType
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.KeyListener
import android.text.method.TextKeyListener
import android.text.style.ReplacementSpan
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.ancestors
import com.tencent.kuikly.core.render.android.expand.component.list.KRRecyclerView
import com.tencent.kuikly.core.render.android.export.IKuiklyRenderViewExport
import java.util.WeakHashMap
import kotlin.math.ceil

class LearningVerificationInputAdapter {
    /**
     * Snapshot taken before the first change; hints are cloned so the saved array stays separate
     * from the view's.
     */
    private data class Original(val hints: Array<String>?, val importance: Int, val options: Int)
    private data class PhoneInput(val listener: KeyListener?, val spacing: PhoneSpacing)

    /**
     * Weak keys let discarded EditTexts be collected without an explicit reset.
     */
    private val originals = WeakHashMap<EditText, Original>()
    private val phoneInputs = WeakHashMap<EditText, PhoneInput>()
    /**
     * One shared instance, so restorePhoneInput can check by identity whether this listener is
     * still installed.
     */
    private val phoneKeyListener: TextKeyListener =
        TextKeyListener.getInstance(false, TextKeyListener.Capitalize.NONE)

    /**
     * Reports the character's width plus gap but draws the character at x, so the extra space
     * shows after it; a 10px digit with a 6px gap measures ceil(16) = 16.
     */
    private class PhoneGap(private val gap: Float) : ReplacementSpan() {
        override fun getSize(
            paint: Paint,
            text: CharSequence,
            start: Int,
            end: Int,
            metrics: Paint.FontMetricsInt?
        ): Int = ceil(paint.measureText(text, start, end) + gap).toInt()

        override fun draw(
            canvas: Canvas,
            text: CharSequence,
            start: Int,
            end: Int,
            x: Float,
            top: Int,
            y: Int,
            bottom: Int,
            paint: Paint
        ) {
            canvas.drawText(text, start, end, x, y.toFloat(), paint)
        }
    }

    // Visually groups an all-digit phone number as 3-4-4 by widening the 3rd and 7th digits.
    private class PhoneSpacing(private val gap: Float) : TextWatcher {
        override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit
        /**
         * Spans are cleared on every edit so stale gaps never pile up or sit on moved digits.
         * "13812345678" gets gaps after indices 2 and 6, shown as 138 1234 5678, and "12345" shows
         * as 123 45.
         */
        override fun afterTextChanged(text: Editable?) {
            val value = text ?: return
            clear(value)
            // Empty text, text over 11 characters and any non-digit leave the text without gaps.
            if (value.length !in 4..11 || value.any { it !in '0'..'9' }) return
            value.setSpan(PhoneGap(gap), 2, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The second gap appears only once an eighth digit exists.
            if (value.length > 7) value.setSpan(PhoneGap(gap), 6, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        companion object {
            fun clear(text: Editable) {
                text.getSpans(0, text.length, PhoneGap::class.java).forEach(text::removeSpan)
            }
        }
    }

    fun set(view: IKuiklyRenderViewExport, key: String, value: Any): Boolean {
        // False means the key or value is not handled here, and true means it was applied.
        if (key != PROPERTY || value !in listOf("phone", "oneTimeCode")) return false
        val input = view.view() as? EditText ?: return false
        // Originals are recorded only on the first set, so later mode switches start from the real
        // original values, not from an earlier mode.
        originals.getOrPut(input) {
            Original(input.autofillHints?.clone(), input.importantForAutofill, input.imeOptions)
        }
        input.setAutofillHints(if (value == "phone") View.AUTOFILL_HINT_PHONE else CODE_HINT)
        input.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES
        if (value == "oneTimeCode") {
            restorePhoneInput(input)
            // Built from the saved options, so the flags never stack across calls and are dropped
            // again when switching to phone.
            input.imeOptions = originals.getValue(input).options or
                EditorInfo.IME_FLAG_NO_FULLSCREEN or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
        } else {
            input.imeOptions = originals.getValue(input).options
            // getOrPut keeps repeated "phone" sets from adding a second watcher or saving
            // phoneKeyListener as the previous listener.
            val phone = phoneInputs.getOrPut(input) {
                val previous = input.keyListener
                input.setListenerKeepingKeyboard(phoneKeyListener)
                // The gap is 6dp in pixels, which is 12px at a density of 2.0.
                val spacing = PhoneSpacing(input.resources.displayMetrics.density * 3f * 2f)
                input.addTextChangedListener(spacing)
                PhoneInput(previous, spacing)
            }
            // The watcher only sees later edits, so text already present is spaced here.
            phone.spacing.afterTextChanged(input.text)
        }
        return true
    }

    fun reset(view: IKuiklyRenderViewExport, key: String): Boolean {
        if (key != PROPERTY) return false
        val input = view.view() as? EditText ?: return false
        // An input that was never set still reports true, with nothing to restore.
        val original = originals.remove(input) ?: return true
        restorePhoneInput(input)
        // Null original hints become an empty array.
        input.setAutofillHints(*(original.hints ?: emptyArray()))
        input.importantForAutofill = original.importance
        input.imeOptions = original.options
        return true
    }

    private fun restorePhoneInput(input: EditText) {
        phoneInputs.remove(input)?.also {
            input.removeTextChangedListener(it.spacing)
            PhoneSpacing.clear(input.text)
            // The earlier listener comes back only if ours is still installed, so a listener set
            // elsewhere in the meantime stays.
            if (input.keyListener === phoneKeyListener) input.setListenerKeepingKeyboard(it.listener)
        }
    }

    // Swapping the key listener resets the input type, so the raw type and selection are put back.
    private fun EditText.setListenerKeepingKeyboard(listener: KeyListener?) {
        val previousType = inputType
        val start = selectionStart
        val end = selectionEnd
        keyListener = listener
        setRawInputType(previousType)
        // A negative value means there is no selection; the ends are clamped to the current
        // length.
        if (start >= 0 && end >= 0) {
            setSelection(
                start.coerceAtMost(length()),
                end.coerceAtMost(length())
            )
        }
    }

    companion object {
        const val PROPERTY = "dengkeVerificationInput"
        private const val CODE_HINT = "smsOTPCode"

        /**
         * Each call adds another pre-draw listener, and the active input and height persist in its
         * closure across frames.
         */
        fun keepFocusedInputVisible(root: View) {
            var active: EditText? = null
            var height = 0
            root.viewTreeObserver.addOnPreDrawListener {
                val ime = ViewCompat.getRootWindowInsets(root)
                    ?.isVisible(WindowInsetsCompat.Type.ime()) == true
                // Only counts when the IME is visible, the input is enabled and it has the code
                // hint, the numeric-password type or one of the two tags.
                val input = (root.findFocus() as? EditText)?.takeIf {
                    ime && it.isEnabled && (
                        it.autofillHints?.contains("smsOTPCode") == true ||
                            it.inputType == (InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD) ||
                            it.getTag(R.id.structured_answer_input) == true ||
                            it.getTag(R.id.learning_answer_keyboard_input) == true
                        )
                }
                val scroller = input?.ancestors?.filterIsInstance<KRRecyclerView>()?.firstOrNull()
                // Stays 0 when no KRRecyclerView encloses the input, which records state but skips
                // the scroll.
                val scrollerHeight = (scroller as? IKuiklyRenderViewExport)?.view()?.height ?: 0
                // Only scroll again when the focused input or the list height changes.
                if (input !== active || scrollerHeight != height) {
                    active = input
                    height = scrollerHeight
                    if (input != null && scrollerHeight > 0) {
                        // The rect is in the input's own coordinates, and true requests an
                        // immediate scroll.
                        input.requestRectangleOnScreen(
                            Rect(0, 0, input.width, input.height),
                            true
                        )
                    }
                }
                // Returning true lets the frame draw.
                true
            }
        }
    }
}
