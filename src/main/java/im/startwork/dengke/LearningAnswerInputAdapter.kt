/*
 * Applies answer-input properties to Android views rendered by Kuikly and undoes them. These
 * properties cover the keyboard type, secure numeric entry, showing the system keyboard,
 * accessibility hiding, focus IDs and linking an input to its label. Each key is offered to the
 * verification adapter first and then matched in order; unknown keys or values of the wrong type
 * return false so that other handlers can try. Before the first change to a view, the prior state
 * is saved in weak maps keyed by that view, and a reset removes the entry and restores the state.
 * The weak keys let discarded views be collected even if they are never reset.
 */
package im.startwork.dengke

import android.content.Context
import android.os.LocaleList
import android.text.InputType
import android.text.method.KeyListener
import android.text.method.PasswordTransformationMethod
import android.text.method.TransformationMethod
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.children
import com.tencent.kuikly.core.render.android.export.IKuiklyRenderViewExport
import com.tencent.kuikly.core.render.android.export.IKuiklyRenderViewPropExternalHandler
import java.util.Locale
import java.util.WeakHashMap

/** Handles Dengke answer text input properties. */
class LearningAnswerInputAdapter : IKuiklyRenderViewPropExternalHandler {
    private val accessibility = LearningAccessibilityAdapter()
    private val verification = LearningVerificationInputAdapter()
    /**
     * Input state captured before the first keyboard or secure-number change, with one entry per
     * EditText shared by both keys.
     */
    private val originals = WeakHashMap<EditText, Original>()
    private val originalAccessibility = WeakHashMap<EditText, OriginalAccessibility>()
    /**
     * The saved description may be null, so both set and reset use containsKey rather than a null
     * check.
     */
    private val originalLabelDescriptions = WeakHashMap<View, CharSequence?>()
    /**
     * An entry here also marks the math-keyboard property as still applied, and the posted
     * show-keyboard check relies on that.
     */
    private val originalSoftInput = WeakHashMap<EditText, Boolean>()
    override fun setViewExternalProp(view: IKuiklyRenderViewExport, key: String, value: Any): Boolean {
        if (verification.set(view, key, value)) return true
        if (key == MATH_SYSTEM_KEYBOARD) {
            val input = view.view() as? EditText ?: return false
            val enabled = value as? Boolean ?: return false
            // State is saved only on the first set, so a later set such as true then false still
            // restores the view's own value on reset.
            if (!originalSoftInput.containsKey(input)) originalSoftInput[input] = input.showSoftInputOnFocus
            input.showSoftInputOnFocus = enabled
            // takeIf stores true or null, so disabling clears the tag instead of leaving false in
            // it.
            input.setTag(R.id.learning_answer_keyboard_input, enabled.takeIf { it })
            val manager = input.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (enabled) {
                // Focus is requested first so that the posted check can find the input focused.
                input.requestFocus()
                input.post {
                    // Show the keyboard once focus has settled, if the property is still applied.
                    if (originalSoftInput.containsKey(input) && input.showSoftInputOnFocus && input.hasFocus()) {
                        manager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
                    }
                }
            } else if (input.hasFocus()) {
                manager.hideSoftInputFromWindow(input.windowToken, 0)
            }
            return true
        }
        if (key == "dengkeAccessibilityHidden" && value is Boolean) {
            accessibility.set(view.view(), value)
            return true
        }
        if (key == "dengkeAccessibilityFocusID" && value is String) {
            view.view().setTag(R.id.learning_accessibility_focus, value)
            return true
        }
        if (key == ACCESSIBILITY_TEXT) {
            val input = view.view() as? EditText ?: return false
            if (value !is String) return false
            if (!originalAccessibility.containsKey(input)) {
                val original = ViewCompat.getAccessibilityDelegate(input)
                originalAccessibility[input] = OriginalAccessibility(input.contentDescription, original)
                // The new delegate runs the earlier delegate, or the default, before adding the
                // label link, so existing node info is kept.
                ViewCompat.setAccessibilityDelegate(input, object : AccessibilityDelegateCompat() {
                    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                        if (original == null) super.onInitializeAccessibilityNodeInfo(host, info)
                        else original.onInitializeAccessibilityNodeInfo(host, info)
                        // The label is searched among the direct children of the input's
                        // grandparent. It must therefore be a sibling of the input's parent and be
                        // tagged through the accessibility-source key.
                        val label = (host.parent as? View)?.parent
                            ?.let { it as? ViewGroup }?.children
                            ?.firstOrNull { it.getTag(R.id.structured_answer_label) == true }
                        if (label != null) info.setLabeledBy(label)
                    }
                })
            }
            // The delegate is installed only once, so later sets change only the description.
            input.contentDescription = value
            input.setTag(R.id.structured_answer_input, true)
            return true
        }
        if (key == ACCESSIBILITY_SOURCE && value is String) {
            val view = view.view()
            if (!originalLabelDescriptions.containsKey(view)) originalLabelDescriptions[view] = view.contentDescription
            view.setTag(R.id.structured_answer_label, true)
            view.contentDescription = value
            return true
        }
        if (key != PROPERTY && key != SECURE_NUMBER) return false
        // && binds tighter than ||, so this rejects a keyboard value other than "english" or
        // "normal" and a secure value other than true.
        if (key == PROPERTY && value !in listOf("english", "normal") ||
            key == SECURE_NUMBER && value != true
        ) return false
        val input = view.view() as? EditText ?: return false
        if (!originals.containsKey(input)) originals[input] = Original(
            input.inputType,
            input.imeOptions,
            input.imeHintLocales,
            input.importantForAutofill,
            input.keyListener,
            input.transformationMethod,
            input.isCursorVisible
        )
        // The typeface and selection are captured before the input type and transformation change
        // and reapplied afterwards, because those changes can alter them.
        val savedTypeface = input.typeface
        val start = input.selectionStart
        val end = input.selectionEnd
        input.inputType = if (key == SECURE_NUMBER) InputType.TYPE_CLASS_NUMBER or
            InputType.TYPE_NUMBER_VARIATION_PASSWORD else InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        if (key == SECURE_NUMBER) {
            input.transformationMethod = PasswordTransformationMethod.getInstance()
            input.isCursorVisible = false
        }
        input.typeface = savedTypeface
        // A selection index of -1 means there is no selection. Otherwise both ends are clamped to
        // the current length.
        if (start >= 0 && end >= 0)
            input.setSelection(start.coerceAtMost(input.length()), end.coerceAtMost(input.length()))
        // For example, "english" adds no-personalized-learning plus force-ASCII and US locale
        // hints, while "normal" adds only no-personalized-learning with empty locales. A secure
        // value is true, so it never gets force-ASCII.
        input.imeOptions = (input.imeOptions and 0x7fffffff) or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING or
            if (value == "english") EditorInfo.IME_FLAG_FORCE_ASCII else 0
        if (key == SECURE_NUMBER) input.imeOptions = input.imeOptions or EditorInfo.IME_FLAG_NO_FULLSCREEN
        input.imeHintLocales = if (value == "english") LocaleList(Locale.US) else LocaleList.getEmptyLocaleList()
        input.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        // Only the keyboard key tags the view as a keyboard input; secure-number entry does not.
        if (key == PROPERTY) input.setTag(R.id.learning_answer_keyboard_input, true)
        return true
    }

    override fun resetViewExternalProp(view: IKuiklyRenderViewExport, key: String): Boolean {
        if (verification.reset(view, key)) return true
        if (key == MATH_SYSTEM_KEYBOARD) {
            val input = view.view() as? EditText ?: return false
            input.setTag(R.id.learning_answer_keyboard_input, null)
            // The show-on-focus setting is restored only if a set saved a value.
            originalSoftInput.remove(input)?.let { input.showSoftInputOnFocus = it }
            return true
        }
        if (key == "dengkeAccessibilityHidden") {
            accessibility.restore(view.view())
            return true
        }
        if (key == "dengkeAccessibilityFocusID") {
            view.view().setTag(R.id.learning_accessibility_focus, null)
            return true
        }
        if (key == ACCESSIBILITY_SOURCE) {
            val view = view.view()
            if (originalLabelDescriptions.containsKey(view)) view.contentDescription = originalLabelDescriptions.remove(view)
            view.setTag(R.id.structured_answer_label, null)
            return true
        }
        if (key == ACCESSIBILITY_TEXT) {
            val input = view.view() as? EditText ?: return false
            // Removing the entry lets a later set capture fresh state and install the delegate
            // again.
            val original = originalAccessibility.remove(input)
            if (original != null) {
                input.contentDescription = original.description
                ViewCompat.setAccessibilityDelegate(input, original.delegate)
            }
            input.setTag(R.id.structured_answer_input, null)
            return true
        }
        // Both keys share one Original snapshot. Whichever key resets first restores everything,
        // and a later reset finds no entry and just returns true.
        if (key != PROPERTY && key != SECURE_NUMBER) return false
        val input = view.view() as? EditText ?: return false
        if (key == PROPERTY) input.setTag(R.id.learning_answer_keyboard_input, null)
        val original = originals.remove(input) ?: return true
        // The key listener is restored before the type because setting a listener can change the
        // input type. Applying the raw type afterwards puts back the exact saved value.
        input.keyListener = original.listener
        input.setRawInputType(original.type)
        input.imeOptions = original.options
        input.transformationMethod = original.transformation
        input.isCursorVisible = original.cursor
        input.imeHintLocales = original.locales
        input.importantForAutofill = original.autofill
        return true
    }
    /**
     * Property keys matched by both handlers; the label-source key is used only inside this class.
     */
    companion object {
        const val PROPERTY = "dengkeAnswerKeyboard"
        const val MATH_SYSTEM_KEYBOARD = "dengkeMathSystemKeyboard"
        const val SECURE_NUMBER = "dengkeSecureNumber"

        const val ACCESSIBILITY_TEXT = "dengkeAnswerAccessibilityLabel"
        private const val ACCESSIBILITY_SOURCE = "dengkeAnswerAccessibilitySource"
    }

    /**
     * Snapshot of the input settings that the keyboard and secure-number keys overwrite, restored
     * field by field on reset.
     */
    private data class Original(
        val type: Int,
        val options: Int,
        val locales: LocaleList?,
        val autofill: Int,
        val listener: KeyListener?,
        val transformation: TransformationMethod?,
        val cursor: Boolean
    )

    /**
     * Description and accessibility delegate that were on the input before the label delegate
     * replaced them; the delegate may be null.
     */
    private data class OriginalAccessibility(
        val description: CharSequence?,
        val delegate: AccessibilityDelegateCompat?
    )
}
