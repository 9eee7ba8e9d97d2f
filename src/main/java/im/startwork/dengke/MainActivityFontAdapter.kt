/*
 * Resolves font families for the Kuikly renderer by serving only four PlusJakartaSans weights,
 * loading each from fonts/<name>.ttf in the app assets on first request and then caching it in the
 * shared map.
 */
package im.startwork.dengke

import android.graphics.Typeface
import com.tencent.kuikly.core.render.android.adapter.IKRFontAdapter
import kotlin.text.Regex

class MainActivityFontAdapter(
    private val fonts: MutableMap<String, Typeface>,
    private val activity: MainActivity,
) : IKRFontAdapter {
    override fun getTypeface(fontFamily: String, result: (Typeface?) -> Unit) {
        if (!Regex("PlusJakartaSans-(Regular|SemiBold|Bold|ExtraBold)").matches(fontFamily)) return result(null)
        result(fonts[fontFamily] ?: Typeface.createFromAsset(activity.assets, "fonts/$fontFamily.ttf").also { fonts[fontFamily] = it })
    }
}
