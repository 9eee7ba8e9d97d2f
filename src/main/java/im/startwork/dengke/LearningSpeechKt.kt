/*
 * Splits text into chunks of at most maximum characters, never splitting surrogate pairs.
 */
package im.startwork.dengke

fun speechChunks(text: String, maximum: Int = 3_000): List<String> {
  // With maximum at least 2, stepping back one still leaves a non-empty chunk.
  require(maximum >= 2)
  val chunks = mutableListOf<String>()
  var start = 0
  while (start < text.length) {
    var end = (start + maximum).coerceAtMost(text.length)
    // Keep surrogate pairs together across chunk boundaries.
    if (end < text.length && text[end - 1].isHighSurrogate() && text[end].isLowSurrogate()) end -= 1
    chunks += text.substring(start, end)
    start = end
  }
  return chunks
}
