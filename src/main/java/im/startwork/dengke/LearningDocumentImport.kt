/*
 * Validates imported word records and turns import progress, scan allowance and photo areas into
 * user-facing text. The scan note compares the pages requested with free and purchased pages, then
 * rounds the remainder up to whole paid packs.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

private const val MAX_DRAFT_PAGES = 20
const val MAX_IMPORT_PAGES = 5

internal val importCourseID = Regex(
    "private-[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}",
)

/**
 * Lowercase words, with internal apostrophes or hyphens, separated by single spaces.
 */
private val importedWordPattern = Regex("[a-z]+(?:['-][a-z]+)*(?: [a-z]+(?:['-][a-z]+)*)*")
private val importedChinese = Regex("[\\u3400-\\u9FFF]")

internal fun importedSpellingValid(normalized: String): Boolean =
    normalized.length <= 400 && importedWordPattern.matches(normalized)

internal fun importedMeaningValid(meaning: String): Boolean =
    meaning.trim().length <= 400 && importedChinese.containsMatchIn(meaning)

/**
 * Example and translation must be both blank or both present.
 */
internal fun importedExampleValid(example: String, translation: String): Boolean =
    example.isBlank() == translation.isBlank() &&
        example.trim().codePointCount() <= 400 &&
        translation.trim().codePointCount() <= 400

fun importedWordValid(word: JSONObject): Boolean =
    importedSpellingValid(word.optString("text").publicWordKey()) &&
        importedMeaningValid(word.optString("meaning")) &&
        importedExampleValid(
            word.optString("example"),
            word.optString("exampleTranslation"),
        )

fun importStageText(stage: String?): String = when (stage) {
    "organizing" -> "正在整理题目"
    "meanings" -> "正在补充单词释义"
    else -> "正在读照片"
}

fun scanAllowanceNote(
    pages: Int,
    monthly: Int,
    purchased: Int,
    balance: Int,
    packPages: Int,
): ScanAllowanceNote {
    val freePages = monthly.coerceAtLeast(0)
    val purchasedPages = purchased.coerceAtLeast(0)
    val availablePages = balance.coerceAtLeast(0)
    val packsize = packPages.coerceAtLeast(1)
    val availableFreeOrPurchased = freePages + purchasedPages
    // Pages beyond free and purchased are rounded up to whole packs; e.g. 12 pages, 3 free, 2
    // purchased, pack 5 needs 7 pages, so (7+4)/5 = 2 checkpoints.
    val neededCheckpoints = (pages.coerceAtLeast(1) - availableFreeOrPurchased)
        .coerceAtLeast(0)
        .let { needed -> (needed + packsize - 1) / packsize }
    if (neededCheckpoints == 0) {
        return ScanAllowanceNote(
            null,
            if (freePages == 0) {
                "本月免费页数已用完，已购还剩 $purchasedPages 页。"
            } else if (purchasedPages == 0) {
                "本月还可免费识别 $freePages 页。"
            } else {
                "本月还可免费识别 $freePages 页，另有已购 $purchasedPages 页。"
            },
        )
    }
    val freeDepletedMessage = "本月免费页数已用完"
    // Only reached when no free or purchased page is left, since zero pages count as one.
    if (pages <= 0) {
        val perCheckpointMessage = "每 $packsize 页 1 兑兑点，余额 $availablePages 点。"
        return if (availablePages < neededCheckpoints) {
            ScanAllowanceNote(freeDepletedMessage, perCheckpointMessage)
        } else {
            ScanAllowanceNote(null, "$freeDepletedMessage，$perCheckpointMessage")
        }
    }
    val availablePagesMessage = if (availableFreeOrPurchased == 0) {
        freeDepletedMessage
    } else {
        "现有页数还剩 $availableFreeOrPurchased 页"
    }
    return if (availablePages < neededCheckpoints) {
        val deficit = neededCheckpoints - availablePages
        ScanAllowanceNote("还差 $deficit 兑兑点", "$availablePagesMessage，这次 $pages 页需要 $neededCheckpoints 兑兑点，余额 $availablePages 点。")
    } else {
        ScanAllowanceNote(null, "$availablePagesMessage，这次 $pages 页识别成功后扣 $neededCheckpoints 兑兑点，余额 $availablePages 点。")
    }
}

/**
 * Only a stored String is returned, anything else gives an empty string.
 */
internal fun JSONObject.text(name: String): String = opt(name) as? String ?: ""

fun importAreaText(row: JSONObject): String? {
    val area = row.optJSONObject("area") ?: return null
    val page = row.optInt("page")
    // The area's vertical middle picks the third; e.g. top 0.1, bottom 0.5 gives 0.3, the upper
    // part.
    val center = (area.optDouble("top") + area.optDouble("bottom")) / 2
    if (page <= 0 || center.isNaN() || center.isInfinite()) return null
    val position = when {
        center < 0.34 -> "上部"
        center < 0.67 -> "中部"
        else -> "下部"
    }
    return "第 $page 页 $position"
}
