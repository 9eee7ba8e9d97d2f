/*
 * Stand-in for Tencent Kuikly's Android renderer, which no package registry here serves. Written
 * from this project's callers alone; not Kuikly's own code.
 */
package com.tencent.kuikly.core.render.android.adapter

import org.json.JSONArray

/** Rewrites a text's content after the renderer built it, for texts that name a processor. */
interface IKRTextPostProcessorAdapter {
    fun onTextPostProcess(input: TextPostProcessorInput): TextPostProcessorOutput
}

/** The text's props as the page set them: values holds the rich text's spans, one object each. */
class TextProps(
    val isRichText: Boolean,
    val fontWeight: String,
    val values: JSONArray?,
)

class TextPostProcessorInput(
    val processor: String,
    val sourceText: CharSequence,
    val textProps: TextProps,
)

class TextPostProcessorOutput(val text: CharSequence)
