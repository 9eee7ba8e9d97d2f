/*
 * Checks that a text is exactly one well-formed JSON value, then parses it and returns that value.
 * The local Grammar class is a recursive-descent scanner whose methods share one cursor: each one
 * accepts a single production, moves the cursor past it, and throws on anything else. Only input
 * that passes the scan and is fully consumed reaches JSONObject. Input is limited to 2,000
 * characters and nesting to 64 levels below the top value.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * Throws instead of returning null for rejected text; for example "[1,2]" gives the library's
 * array holding 1 and 2.
 */
fun mathJSONValue(text: String): Any? {
    // Longer input throws IllegalArgumentException before any scanning, which bounds the work of
    // both the scan and the parse.
    require(text.length <= 2_000)
    // Strict JSON syntax check run before the input reaches the JSON parser.
    class Grammar(private val text: String) {
        // Shared cursor; each production leaves it just past the last character it accepted.
        private var index = 0
        fun parse() {
            // The final check rejects trailing content: for "1 2", value stops at index 1, space
            // moves to 2, and 2 != 3 throws.
            value(0); space(); require(index == text.length)
        }
        private fun space() {
            while (index < text.length && text[index] in " \n\r\t") index++
        }
        private fun consume(expected: Char) {
            require(index < text.length && text[index++] == expected)
        }
        private fun value(depth: Int) {
            // The top value is at depth 0 and each container passes depth + 1 to its children, so
            // recursion stops past 64 levels. The empty check keeps text[index] in range.
            require(depth <= 64); space(); require(index < text.length)
            when (text[index]) {
                '"' -> string()
                '{' -> {
                    index++; space()
                    // An empty object is handled before the loop because the loop needs a key. For
                    // {"a":1,} the loop calls string() on '}' and throws.
                    if (index < text.length && text[index] == '}') { index++; return }
                    while (true) {
                        space(); string(); space(); consume(':'); value(depth + 1); space()
                        // getOrNull gives null at end of text, so an unterminated object falls to
                        // the else branch and throws.
                        when (text.getOrNull(index)) {
                            ',' -> index++
                            '}' -> { index++; return }
                            else -> throw IllegalArgumentException()
                        }
                    }
                }
                '[' -> {
                    index++; space()
                    if (index < text.length && text[index] == ']') { index++; return }
                    while (true) {
                        // A trailing comma, as in [1,], fails because value sends ']' to number(),
                        // which requires a digit.
                        value(depth + 1); space()
                        when (text.getOrNull(index)) {
                            ',' -> index++
                            ']' -> { index++; return }
                            else -> throw IllegalArgumentException()
                        }
                    }
                }
                't', 'f', 'n' -> {
                    val literal = when (text[index]) {
                        't' -> "true"
                        'f' -> "false"
                        else -> "null"
                    }
                    // The whole literal must match, so "tru" fails here, while "truex" passes and
                    // then fails at the separator or end check.
                    require(text.startsWith(literal, index))
                    index += literal.length
                }
                else -> number()
            }
        }
        private fun string() {
            consume('"')
            while (true) {
                // The post-increment moves the cursor past the character read; reaching the end
                // before a closing quote throws IllegalStateException.
                val c = text.getOrNull(index++) ?: error("Unclosed JSON string")
                if (c == '"') return
                if (c == '\\') {
                    when (text.getOrNull(index++) ?: error("Unclosed escape")) {
                        '"', '\\', '/', 'b', 'f', 'n', 'r', 't' -> Unit
                        'u' -> repeat(4) {
                            require(index < text.length && text[index] in "0123456789abcdefABCDEF")
                            index++
                        }
                        else -> error("Invalid JSON escape")
                    }
                } else if (c < ' ') error("Control character in JSON string")
            }
        }
        private fun number() {
            if (index < text.length && text[index] == '-') index++
            require(index < text.length)
            // A leading zero is taken alone, so "01" reads "0" and then fails the end check, and a
            // lone "-" fails the preceding require.
            if (text[index] == '0') index++
            else {
                require(text[index] in '1'..'9')
                while (index < text.length && text[index] in '0'..'9') index++
            }
            // A fraction needs at least one digit, so "1." throws.
            if (index < text.length && text[index] == '.') {
                index++
                require(index < text.length && text[index] in '0'..'9')
                while (index < text.length && text[index] in '0'..'9') index++
            }
            // The exponent sign is optional but a digit is required: "1e+5" passes, "1e" throws.
            if (index < text.length && text[index] in "eE") {
                index++
                if (index < text.length && text[index] in "+-") index++
                require(index < text.length && text[index] in '0'..'9')
                while (index < text.length && text[index] in '0'..'9') index++
            }
        }
    }
    // Any grammar violation throws here, so the parse below only sees text that was scanned in
    // full.
    Grammar(text).parse()
    // Wrapping the text as the value of a one-key object lets scalars such as 3 or "x" go through
    // the object parser too. Because the text is a single value, the wrapper always has exactly
    // the key "value".
    return JSONObject("""{"value":$text}""").opt("value")
}
