/*
 * Another form of speechChunks, moved aside from LearningSpeech.kt: LearningSpeechKt.kt holds the
 * same function with the same behaviour and fuller comments.
 */
package im.startwork.dengke

fun speechChunks(text: String, maximum: Int = 3000): List<String> {
    require(maximum >= 2)
    val chunks = mutableListOf<String>()
    var start = 0
    while (start < text.length) {
        var end = minOf(start + maximum, text.length)
        // A surrogate pair is never split; that chunk becomes one char shorter. maximum ≥ 2 keeps
        // end past start, so the loop always advances.
        if (end < text.length && Character.isHighSurrogate(text[end - 1]) && Character.isLowSurrogate(text[end])) end--
        chunks.add(text.substring(start, end))
        start = end
    }
    return chunks
}
