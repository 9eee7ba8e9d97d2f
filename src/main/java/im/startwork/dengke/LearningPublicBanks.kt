/*
 * Loads a public index of word banks, checks every entry, and turns the banks into catalog
 * products; joining then fetches one bank release and saves its words as private vocabulary. Each
 * network reply comes back through a native port callback. Refresh and join each stamp a revision
 * counter, and a reply is dropped when a later call, suspend or cancel has moved that counter, or
 * when the owner, catalog or page on screen has changed. Product and word identifiers come from a
 * second port call that turns texts into tokens one for one.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class LearningPublicBanks(
    private val model: LearningController,
    private val port: NativePort,
    private val changed: () -> Unit
) {
    var loading = false
        private set
    var products = listOf<JSONObject>()
        private set
    var notice = ""
        private set
    var joiningID = ""
        private set
    /**
     * Raised by refresh and suspend; a refresh reply is dropped once this no longer equals the
     * value stamped when that refresh started.
     */
    private var revision = 0
    /**
     * Raised by join and cancelJoin, so only the most recent join can still act on its replies.
     */
    private var joinRevision = 0

    /**
     * Suspends first so pending replies are dropped before the list is cleared; unlike refresh, it
     * does not call changed.
     */
    fun reset() {
        suspend()
        products = emptyList()
        notice = ""
    }

    /**
     * A refresh that was still loading counts as failed, so the retry notice is shown instead of a
     * spinner that never ends.
     */
    fun suspend() {
        revision += 1
        cancelJoin()
        if (loading) {
            loading = false
            notice = "部分课程暂时无法加载，请重试。"
        }
    }

    fun cancelJoin() {
        joinRevision += 1
        joiningID = ""
    }

    // A reply only counts while the same owner and catalog are still on screen.
    private fun active(owner: String, surface: String): Boolean =
        owner == model.rewardOwner && surface == model.parentLibrary.catalogIdentity && model.parent.hasAccess &&
            (model.parentLibrary.usesCatalogList() || model.parent.page == "parentCatalogProduct")

    private fun request(path: String, done: (JSONObject) -> Unit) {
        // A status other than 200, a body over 5,242,880 UTF-8 bytes, or a body that does not
        // parse all give an empty object, so callers see missing fields rather than an error.
        port.call("request", obj("url" to "${model.publicBankBaseURL.trimEnd('/')}/$path", "method" to "GET")) { result ->
            val body = result.optString("body")
            done(runCatching {
                if (body.encodeToByteArray().size > 5_242_880 || result.optInt("status") != 200) return@runCatching null
                JSONObject(body)
            }.getOrNull() ?: obj())
        }
    }

    fun refresh() {
        // Returns while loading, so at most one index request is in flight; a blank base URL
        // leaves the state unchanged.
        if (!model.parent.allowed() || !model.parentLibrary.usesCatalogList() || loading) return
        if (model.publicBankBaseURL.isEmpty()) return
        val owner = model.rewardOwner
        val surface = model.parentLibrary.catalogIdentity
        val currentRevision = revision + 1
        revision = currentRevision
        loading = true
        notice = ""
        changed()
        request("api/word-banks") { indexValue ->
            if (currentRevision != revision || !active(owner, surface)) return@request
            val banks = indexValue.objects("banks")
            val rawBanks = indexValue.optJSONArray("banks")
            // The whole index is rejected if the raw array length differs from the parsed objects,
            // there are over 1,000 banks, any bank breaks a field rule (version 1 to 1,000,000,
            // title up to 120 code points, 1 to 300 words, 0 to 1,200 questions), or two banks
            // repeat the same key value.
            val valid = rawBanks?.length() == banks.size && banks.size <= 1_000 && banks.all { bank ->
                bank.publicStrings("", "title", "category", "grade", "book", "unit", "description", "source") &&
                    Regex("").matches(bank.optString("")) &&
                    bank.publicInt("version") in 1..1_000_000 && bank.optString("title").isNotBlank() &&
                    bank.optString("title").codePointCount() <= 120 &&
                    bank.publicInt("wordCount") in 1..300 && bank.publicInt("questionCount") in 0..1_200
            } && banks.map { it.optString("") }.distinct().size == banks.size
            if (!valid) return@request failed()
            if (banks.isEmpty()) {
                // A valid but empty index clears the products without calling the token port.
                products = emptyList(); loading = false; changed(); return@request
            }
            // The texts sent for tokens carry the family and child segments of the base URL.
            val base = "${model.baseURL.trimEnd('/')}/${model.profile.optString("familyID")}/${model.childID}"
            val ids = banks.map { bank -> "$base/bank/${bank.optString("")}" }
            ids(ids) { tokens ->
                if (currentRevision != revision || !active(owner, surface)) return@ids
                if (tokens == null) return@ids failed()
                // Token i belongs to bank i; ids only succeeds when the counts match, so the
                // indexes line up.
                products = banks.mapIndexed { index, bank -> obj(
                    "" to "private-${tokens[index]}", "version" to bank.optInt("version"),
                    "title" to bank.optString("title"), "description" to bank.optString("description"),
                    "subject" to "english", "mode" to "vocabulary", "studyItemCount" to bank.optInt("wordCount"),
                    "access" to "free", "isListed" to true, "enrolledVersion" to 0, "publicBank" to copyJSON(bank),
                    "capabilities" to arr(listOf("", "", ""))
                ) }
                loading = false; changed()
            }
        }
    }

    private fun failed() {
        loading = false
        notice = "部分课程暂时无法加载，请重试。"
        changed()
    }

    /**
     * Yields null unless the port reports success, returns exactly one token per input, and every
     * token matches the expected pattern.
     */
    private fun ids(values: List<String>, done: (List<String>?) -> Unit) {
        port.call("", obj("texts" to arr(values))) { result ->
            val out = result.strings("texts")
            done(out.takeIf { result.optBoolean("") && it.size == values.size && it.all { token -> Regex("").matches(token) } })
        }
    }

    /**
     * Starting a join raises joinRevision, so replies to any earlier join are ignored.
     */
    fun join(entry: JSONObject) {
        if (!model.parentLibrary.canChange || !model.parent.allowed()) return
        val bank = entry.optJSONObject("publicBank") ?: return
        val owner = model.rewardOwner
        val surface = model.parentLibrary.catalogIdentity
        val selection = model.parentLibrary.catalogSelection
        val currentRevision = joinRevision + 1
        joinRevision = currentRevision
        joiningID = entry.optString("")
        notice = ""
        changed()
        // The selection is compared by identity, so choosing the catalog again discards the reply
        // even if its content is equal.
        fun current() = currentRevision == joinRevision && active(owner, surface) && model.parentLibrary.catalogSelection === selection
        fun failedJoin() { joiningID = ""; notice = "题库内容未能核对，请重新下载后再添加。"; changed() }
        request("api/word-banks/release?id=${bank.optString("")}&version=${bank.optInt("version")}") { releaseValue ->
            if (!current()) return@request
            val words = publicBankWords(releaseValue, bank)
            if (words == null) return@request failedJoin()
            // Each word text goes through publicWordKey, which publicBankWords also uses to reject
            // duplicates, so no two words in one bank send the same text.
            ids(words.map { word -> "${bank.optString("")}/${publicWordKey(word.optString("text"))}" }) { tokens ->
                if (!current()) return@ids
                if (tokens == null) return@ids failedJoin()
                joiningID = ""
                model.parentLibrary.savePublicVocabulary(entry, obj(
                    "" to entry.optString(""), "childID" to model.childID,
                    "title" to releaseValue.optString("title") + "" + releaseValue.optInt("version"), "mode" to "vocabulary",
                    "wordsPerLesson" to 5,
                    "words" to arr(words.mapIndexed { index, word -> obj("" to "" + tokens[index], "text" to word.optString("text"), "meaning" to word.optString("meaning")) })))
            }
        }
    }

}

/** Every named field that is present holds a string. */
private fun JSONObject.publicStrings(vararg names: String): Boolean = names.all { !has(it) || opt(it) is String }

/** The field as a whole number, or -1 when it is missing or not a whole number. */
private fun JSONObject.publicInt(name: String): Int {
    val value = opt(name) as? Number ?: return -1
    // Fractions and values outside -1..Int.MAX_VALUE give -1: 3.0 gives 3, 2.5 gives -1, and -5
    // gives -1.
    return if (value.toDouble() % 1.0 == 0.0 && value.toDouble() in -1.0..Int.MAX_VALUE.toDouble()) value.toInt() else -1
}

/**
 * The words of a released bank, or null when the release is not the listed version of the bank or
 * its words are not all whole entries: a text and a meaning, each non-blank, with no text twice,
 * and as many words as the bank's index announced.
 */
private fun publicBankWords(release: JSONObject, bank: JSONObject): List<JSONObject>? {
    val words = release.objects("words")
    // A missing version or word count gives -1 on both sides, so a release lacking these fields
    // could still match a bank lacking them.
    if (release.publicInt("version") != bank.publicInt("version") ||
        release.optJSONArray("words")?.length() != words.size || words.size != bank.publicInt("wordCount")) return null
    if (words.any { word ->
            !word.publicStrings("text", "meaning") || word.optString("text").isBlank() || word.optString("meaning").isBlank()
        }) return null
    if (words.map { publicWordKey(it.optString("text")) }.distinct().size != words.size) return null
    return words
}
