package im.startwork.dengke

/**
 * What an AnswerInkSession needs from its owner: recognition of strokes and storage of its draft.
 * Every answer arrives through done; recognize gives null when nothing was recognized.
 */
interface InkHost {
    fun recognize(language: String, strokes: List<DoubleArray>, done: (String?) -> Unit)
    fun loadInk(key: String, done: (String) -> Unit)
    fun saveInk(key: String, value: String, done: (Boolean) -> Unit)
}
