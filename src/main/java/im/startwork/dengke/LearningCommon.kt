/*
 * Small shared helpers that many files call: the plain two-argument forms of the JSON readers in
 * Learning.kt, a few extension forms of existing helpers, id and word-key checks, random hex ids
 * and the local time shown for purchases and point entries. Each one hands on to the existing
 * helper where there is one.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONArray
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal fun objects(value: JSONObject, name: String): List<JSONObject> = value.objects(name)

internal fun strings(value: JSONObject, name: String): List<String> = value.strings(name)

internal fun text(value: JSONObject, name: String): String = value.text(name)

internal fun Iterable<Any?>.arr(): JSONArray = arr(this)

// An array given to arr is one entry of the new array, e.g. a group of meanings inside "meanings".
internal fun arr(value: JSONArray): JSONArray = arr(listOf(value))

internal fun JSONObject.copyJSON(): JSONObject = copyJSON(this)

internal fun String.shanghaiDay(): String? = shanghaiDay(this)

/**
 * The key of a word in a word bank: trimmed, lowercase, with each run of whitespace made one
 * space, the form that importedSpellingValid checks.
 */
internal fun publicWordKey(text: String): String = text.trim().lowercase().replace(Regex("\\s+"), " ")

@JvmName("publicWordKeyOf")
internal fun String.publicWordKey(): String = publicWordKey(this)

/**
 * Upload, share and draft ids, and the ids that the native "uuid" and "stableUUIDs" calls give:
 * 32 lowercase hex characters grouped 8-4-4-4-12.
 */
internal fun courseUploadID(value: String): Boolean =
    Regex("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}").matches(value)

@JvmName("courseUploadIDOf")
internal fun String.courseUploadID(): Boolean = courseUploadID(this)

/** Random lowercase hex for local ids, e.g. Random.hex(12) for a word id "w-" + 12 characters. */
internal object Random {
    fun hex(length: Int): String = List(length) { "0123456789abcdef"[kotlin.random.Random.nextInt(16)] }.joinToString("")
}

/**
 * The day and the UTC+8 time of an ISO instant, e.g. "2024-05-01T06:30:00Z" gives
 * "2024-05-01 14:30"; an instant that shanghaiDay cannot read gives "".
 */
internal fun rewardLocalTime(at: String): String {
    val day = shanghaiDay(at) ?: return ""
    return "$day ${reportTime(at)}"
}

/**
 * The symbol name of a reward offer (one of the customRewardSymbols keys, or a name that the
 * server set); an offer without one shows the gift.
 */
internal fun rewardIcon(offer: JSONObject): String = offer.optString("symbol").ifEmpty { "gift" }

// The subject keys that courses and scans carry, as the import subject picker names them.
private val subjectTitles = mapOf("math" to "数学", "english" to "英语", "chinese" to "语文", "other" to "其他")

/** The shown name of a subject key; an empty or unknown key gives "", which callers drop. */
internal fun subjectTitle(subject: String): String = subjectTitles[subject] ?: ""

@JvmName("subjectTitleOf")
internal fun String.subjectTitle(): String = subjectTitle(this)

// Receiver forms of helpers that callers reach with a dot.
internal fun JSONObject.parentCourseTitle(): String = parentCourseTitle(this)

internal fun JSONObject?.practiceQuestions(): List<JSONObject> = practiceQuestions(this)

internal fun JSONObject.supportedPractice(materials: List<JSONObject>): Boolean = supportedPractice(this, materials)

internal fun JSONObject.resultMaterialTitle(): String = resultMaterialTitle(this)

internal fun JSONObject.studyAssetMaterial(field: String): JSONObject? = studyAssetMaterial(this, field)

internal fun JSONObject.studyTextRuns(): List<StudyTextRun> = studyTextRuns(this)

internal fun String.mathJSONValue(): Any? = mathJSONValue(this)

internal val JSONObject.isCourseDirectory: Boolean get() = isCourseDirectory(this)
