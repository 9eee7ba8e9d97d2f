/*
 * Rewrites font weights in Kuikly text when the "dengkeNativeWeight" processor is asked for, and
 * returns the source text unchanged for any other processor. Each FontWeightSpan is replaced by a
 * span that sets the paint's typeface weight directly. Plain text with no weight spans gets one
 * span over its whole length, using the text's own fontWeight. Rich text spans look up their
 * weight in the per-span values array by the span's index.
 */
package im.startwork.dengke

import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.MetricAffectingSpan
import com.tencent.kuikly.core.render.android.adapter.IKRTextPostProcessorAdapter
import com.tencent.kuikly.core.render.android.adapter.TextPostProcessorInput
import com.tencent.kuikly.core.render.android.adapter.TextPostProcessorOutput
import com.tencent.kuikly.core.render.android.expand.component.text.FontWeightSpan

class LearningTextPostProcessor : IKRTextPostProcessorAdapter {
  override fun onTextPostProcess(input: TextPostProcessorInput): TextPostProcessorOutput {
    if (input.processor != "dengkeNativeWeight") return TextPostProcessorOutput(input.sourceText)
    val text = SpannableStringBuilder(input.sourceText)
    val props = input.textProps
    val spans = text.getSpans(0, text.length, FontWeightSpan::class.java)
    // A whole-text span is added only for non-rich, non-empty text without weight spans; empty
    // text is returned with no span.
    if (spans.isEmpty() && !props.isRichText && text.isNotEmpty()) {
      text.setSpan(NativeWeightSpan(props.fontWeight.weight()), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    spans.forEach { span ->
      val start = text.getSpanStart(span)
      val end = text.getSpanEnd(span)
      val flags = text.getSpanFlags(span)
      // The weight is read from values[span.index].fontWeight, falling back to props.fontWeight
      // when the entry or the field is missing.
      val value =
        props.values
          ?.optJSONObject(span.index)
          ?.optString("fontWeight", props.fontWeight)
          ?: props.fontWeight
      // Removing and re-adding with the saved range and flags puts the new span exactly where the
      // old one was.
      text.removeSpan(span)
      text.setSpan(NativeWeightSpan(value.weight()), start, end, flags)
    }
    return TextPostProcessorOutput(text)
  }

  /**
   * "normal" maps to 400 and "bold" to 700, and numeric strings are clamped, so "1200" becomes
   * 1000. Anything else gives null, which leaves the typeface as it was.
   */
  private fun String.weight(): Int? =
    when (this) {
      "normal" -> 400
      "bold" -> 700
      else -> toIntOrNull()?.coerceIn(1, 1000)
    }

  private class NativeWeightSpan(private val weight: Int?) : MetricAffectingSpan() {
    override fun updateMeasureState(paint: TextPaint) = applyWeight(paint)

    override fun updateDrawState(paint: TextPaint) = applyWeight(paint)

    private fun applyWeight(paint: TextPaint) {
      // Fill style and zero stroke are applied even when the weight is null, clearing any stroke
      // styling left on the paint.
      paint.style = Paint.Style.FILL
      paint.strokeWidth = 0f
      val target = weight ?: return
      val base = paint.typeface ?: Typeface.DEFAULT
      val next: Typeface =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          Typeface.create(base, target, base.isItalic)
        } else {
          @Suppress("DEPRECATION")
          when {
            target >= 600 && base.isItalic -> Typeface.BOLD_ITALIC
            target >= 600 -> Typeface.BOLD
            base.isItalic -> Typeface.ITALIC
            else -> Typeface.NORMAL
          }.let { Typeface.create(base, it) }
        }
      paint.typeface = next
    }
  }
}
