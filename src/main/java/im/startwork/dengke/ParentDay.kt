/*
 * Represents a calendar date with zero-padded text, strict parsing and day shifting, all limited
 * to years 1 through 9999.
 */
package im.startwork.dengke

data class ParentDay(val year: Int, val month: Int, val date: Int) {
    override fun toString() = "${year.toString().padStart(4, '0')}-${month.toString().padStart(2, '0')}-${date.toString().padStart(2, '0')}"
    /**
     * Walks month by month, borrowing or carrying real month lengths: 2024-03-01 shifted by -1
     * sets d to 0, steps back to February, and adds 29 to give 2024-02-29; returns null once the
     * year leaves the range.
     */
    fun shift(delta: Int): ParentDay? {
        var y = year; var m = month; var d = date + delta
        while (d < 1) { m--; if (m < 1) { y--; m = 12 }; if (y < 1) return null; d += length(y, m) }
        while (d > length(y, m)) { d -= length(y, m); m++; if (m > 12) { y++; m = 1 }; if (y > 9999) return null }
        return ParentDay(y, m, d)
    }
    companion object {
        fun parse(value: String): ParentDay? {
            if (!value.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}"))) return null
            val y = value.take(4).toInt(); val m = value.substring(5, 7).toInt(); val d = value.takeLast(2).toInt()
            return if (y in 1..9999 && m in 1..12 && d in 1..length(y, m)) ParentDay(y, m, d) else null
        }
        private fun length(y: Int, m: Int) = when (m) { 4, 6, 9, 11 -> 30; 2 -> if (y % 400 == 0 || (y % 4 == 0 && y % 100 != 0)) 29 else 28; else -> 31 }
    }
}
