/*
 * Scores a base64 grayscale frame of 192×256 bytes for blur and darkness and computes a perceptual
 * hash. It returns null when the encoded length, the decoding or the byte count is wrong.
 */
package im.startwork.dengke

import kotlin.io.encoding.Base64

data class ImportPhotoQuality(val blurry: Boolean, val dark: Boolean, val hash: Long) {
    companion object {
        private const val width = 192
        private const val height = 256

        @OptIn(kotlin.io.encoding.ExperimentalEncodingApi::class)
        fun read(encoded: String): ImportPhotoQuality? {
            // 192 × 256 = 49152 bytes encode to exactly 65536 base64 characters with no padding,
            // so any other length is rejected before decoding.
            if (encoded.length != width * height / 3 * 4) return null
            val bytes = runCatching { Base64.Default.decode(encoded) }.getOrNull() ?: return null
            if (bytes.size != width * height) return null
            val mean = bytes.sumOf { it.toInt() and 255 }.toDouble() / bytes.size
            // Laplacian variance over the inner pixels measures sharpness
            var count = 0L
            var sum = 0L
            var square = 0L
            for (y in 1 until height - 1) {
                for (x in 1 until width - 1) {
                    val center = y * width + x
                    // Four times the centre minus its four neighbours. Border pixels are skipped
                    // so every neighbour index stays in range.
                    val value = pixel(bytes, center) * 4 - pixel(bytes, center - width) - pixel(bytes, center + width) -
                        pixel(bytes, center - 1) - pixel(bytes, center + 1)
                    count++; sum += value; square += value * value
                }
            }
            val responseMean = sum.toDouble() / count
            // The variance is the mean of squares minus the squared mean of the responses.
            val variance = square.toDouble() / count - responseMean * responseMean
            // 64-bit difference hash over a 9x8 grid of block averages
            var hash = 0L
            for (y in 0 until 8) {
                val startY = y * height / 8; val endY = (y + 1) * height / 8
                var previous = 0.0
                for (x in 0..8) {
                    // The nine column blocks are 21 or 22 pixels wide, since 192 / 9 is not whole.
                    // The eight row blocks are 32 pixels each.
                    val startX = x * width / 9; val endX = (x + 1) * width / 9
                    var total = 0
                    for (rowY in startY until endY) for (rowX in startX until endX) total += pixel(bytes, rowY * width + rowX)
                    val value = total.toDouble() / ((endX - startX) * (endY - startY))
                    // The first block in a row only seeds previous, so each row adds 8 bits and
                    // the eight rows fill all 64.
                    if (x > 0) hash = (hash shl 1) or if (previous > value) 1L else 0L
                    previous = value
                }
            }
            return ImportPhotoQuality(variance < 60.0, mean < 70.0, hash)
        }

        private fun pixel(bytes: ByteArray, index: Int): Int = bytes[index].toInt() and 255
    }
}
