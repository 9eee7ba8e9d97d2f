/*
 * Saves a per-owner parent-passcode verifier as a JSON string in the native session store, tagged
 * with a revision. create gets a uuid salt from the port and derives the verifier through
 * fingerprint, which sends "parent-passcode|salt|password" to stableUUIDs. matches recomputes that
 * value and compares it with the stored one. read returns null whenever the stored data is
 * missing, stale or malformed.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/** Stores only a salted verifier for the parent passcode; the passcode itself is never written. */
class LearningLocalParentPasscode(private val port: NativePort) {
    data class Record(
        val revision: String,
        val salt: String,
        val verifier: String,
        /** Consecutive local failures; five lock this saved gate. */
        val failures: Int = 0,
    ) {
        /**
         * read accepts failures from 0 to 5 inclusive, so a loaded record at 5 is locked.
         */
        val locked: Boolean
            get() = failures >= 5
    }

    private fun key(owner: String): String = "$owner|device-parent-passcode"

    /**
     * The Boolean is false only when the port fails or the stored data is malformed; an empty
     * owner or revision, no stored value, or a different revision gives null with true.
     */
    fun read(owner: String, revision: String, done: (Record?, Boolean) -> Unit) {
        if (owner.isEmpty() || revision.isEmpty()) return done(null, true)
        port.call("sessionLoad", obj("key" to key(owner))) { response ->
            if (!response.optBoolean("ok")) return@call done(null, false)
            val stored = response.optString("value")
            if (stored.isEmpty()) return@call done(null, true)
            val value = runCatching { JSONObject(stored) }.getOrElse {
                return@call done(null, false)
            }
            if (value.optString("revision") != revision) return@call done(null, true)
            val record = Record(
                revision = revision,
                salt = value.optString("salt"),
                verifier = value.optString("verifier"),
                failures = value.optInt("failures", -1),
            )
            if (!courseUploadID(record.salt) || !courseUploadID(record.verifier) ||
                record.failures !in 0..5
            ) {
                return@call done(null, false)
            }
            done(record, true)
        }
    }

    fun write(owner: String, record: Record, done: (Boolean) -> Unit) {
        val value = obj(
            "revision" to record.revision,
            "salt" to record.salt,
            "verifier" to record.verifier,
            "failures" to record.failures,
        )
        port.call("sessionSave", obj("key" to key(owner), "value" to value.toString())) { response ->
            done(response.optBoolean("ok"))
        }
    }

    fun clear(owner: String, done: (Boolean) -> Unit = {}) {
        if (owner.isEmpty()) return done(true)
        port.call("sessionDelete", obj("key" to key(owner))) { response ->
            done(response.optBoolean("ok"))
        }
    }

    fun create(password: String, revision: String, done: (Record?) -> Unit) {
        if (revision.isEmpty()) return done(null)
        port.call("uuid", obj()) { saltResponse ->
            val salt = saltResponse.optString("value")
            if (!saltResponse.optBoolean("ok") || !courseUploadID(salt)) return@call done(null)
            // A new record starts with zero failures.
            fingerprint(salt, password) { verifier ->
                done(verifier?.let { Record(revision, salt, it) })
            }
        }
    }

    fun matches(record: Record, password: String, done: (Boolean?) -> Unit) {
        fingerprint(record.salt, password) { actual ->
            if (actual == null) return@fingerprint done(null)
            // Every character is xor-ed and or-ed in, so the loop always runs to the end instead
            // of stopping at the first mismatch.
            var difference = 0
            for (index in actual.indices) {
                difference = difference or (actual[index].code xor record.verifier[index].code)
            }
            done(difference == 0)
        }
    }

    private fun fingerprint(salt: String, password: String, done: (String?) -> Unit) {
        val text = "parent-passcode|$salt|$password"
        port.call("stableUUIDs", obj("texts" to arr(listOf(text)))) { response ->
            val value = strings(response, "texts").singleOrNull()
            // The result is null if the call fails, the reply does not hold exactly one text, or
            // that text fails courseUploadID.
            done(value?.takeIf { response.optBoolean("ok") && courseUploadID(it) })
        }
    }
}
