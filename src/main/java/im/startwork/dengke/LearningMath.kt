/*
 * Grades and checks answers to text-type questions whose JSON "math" object names a kind, such as
 * number, quantity, expression, blanks, regions, table, angle or circles. correct turns the
 * response into a value with actual and each accepted text into a value with reference, then hands
 * both to compare, which branches on the kind. Numeric strings pass through norm and Parser into
 * Expression trees, which are evaluated as exact Rational fractions built on the decimal-string
 * Integer type. complete checks the shape of a response, the two configuration validators check
 * the question itself, and feedback and describe build display text. Most public entry points wrap
 * their work in runCatching, so any failed require or error becomes false or an empty string.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONArray
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.floor
import kotlin.math.hypot

object LearningMath {
  /**
   * These are the kind strings that validPublicConfiguration accepts; compare, complete and
   * describe branch on the same strings.
   */
  val kinds = setOf(
    "number",
    "quantity",
    "expression",
    "blanks",
    "regions",
    "table",
    "angle",
    "circles",
  )

  /**
   * Looks up the "kind" field and returns a fixed label for it; an unknown or missing kind falls
   * to the else branch.
   */
  fun title(math: JSONObject): String =
    when (math.optString("kind")) {
      "number" -> ""
      "quantity" -> "带单位的答案"
      "expression" -> ""
      "blanks" -> ""
      "regions" -> ""
      "table" -> ""
      "angle" -> ""
      "circles" -> ""
      else -> ""
    }

  /**
   * The caller-supplied nfkc normalizer runs first. Whitespace and the byte-order mark are then
   * dropped, and typographic operators become ASCII, so the Parser tokenizer sees only '+', '-',
   * '*' and '/'. For example, "3 × 4" becomes "3*4".
   */
  private fun norm(
    value: String,
    nfkc: (String) -> String,
  ): String =
    nfkc(value)
      .filterNot { it.isWhitespace() || it == '\uFEFF' }
      .replace('×', '*')
      .replace('·', '*')
      .replace('÷', '/')
      .replace('−', '-')
      .replace('–', '-')

  /**
   * Exact fraction that is always stored reduced, with a positive denominator. Because of that,
   * the structural equals compares values: 2/4 and 1/2 are both stored as n=1, d=2.
   */
  private class Rational private constructor(
    val n: Integer,
    val d: Integer,
  ) {
    companion object {
      fun of(
        numerator: Integer,
        denominator: Integer = Integer.one,
      ): Rational {
        // A zero denominator throws here, so division by a zero value fails instead of producing a
        // value. Each part is capped at 100 characters, counting a minus sign, which bounds the
        // cost of the string arithmetic.
        require(
          denominator.sign != 0 &&
            numerator.signedLength <= 100 &&
            denominator.signedLength <= 100,
        )
        // The sign moves onto the numerator. For of(3, -6), sign becomes -3 and den becomes 6.
        val sign = if (denominator.sign < 0) numerator.negative() else numerator
        val den = denominator.absolute()
        var a = sign.absolute()
        var b = den
        // Euclid's algorithm for the greatest common divisor
        while (b.sign != 0) {
          val next = a.divide(b).second
          a = b
          b = next
        }
        // Tracing of(3, -6): a=3, b=6 gives a=6, b=3, then a=3, b=0, so the gcd is 3 and the
        // result is -1/2. A zero numerator leaves a equal to den, which gives 0/1.
        return Rational(sign.divide(a).first, den.divide(a).first)
      }
    }

    fun negative() = of(n.negative(), d)

    // Uses cross multiplication, and each result passes through of, so it is reduced again and
    // bounds-checked. Dividing by a zero value makes the new denominator zero, and the require in
    // of throws.
    fun calc(
      op: Char,
      other: Rational,
    ): Rational =
      when (op) {
        '+' ->
          of(
            n
              .times(other.d)
              .plus(other.n.times(d)),
            d.times(other.d),
          )
        '-' ->
          of(
            n
              .times(other.d)
              .minus(other.n.times(d)),
            d.times(other.d),
          )
        '*' ->
          of(
            n.times(other.n),
            d.times(other.d),
          )
        '/' ->
          of(
            n.times(other.d),
            d.times(other.n),
          )
        else -> error("Unknown operation")
      }

    override fun equals(other: Any?) =
      other is Rational &&
        n == other.n &&
        d == other.d

    override fun hashCode() = 31 * n.hashCode() + d.hashCode()
  }

  /**
   * Signed integer of any size, held as a sign of -1, 0 or 1 and a magnitude string of decimal
   * digits without leading zeros. Zero is sign 0 with "0".
   */
  private class Integer private constructor(
    val sign: Int,
    val digits: String,
  ) : Comparable<Integer> {
    companion object {
      val zero = of("0")
      val one = of("1")

      fun of(text: String): Integer {
        // Accepts an optional sign followed by digits. Leading zeros are stripped, and "-0"
        // becomes sign 0. More than 202 magnitude digits throws.
        require(text.matches(Regex("[+-]?[0-9]+")))
        val raw = text.removePrefix("-").removePrefix("+")
        val stripped = raw.trimStart('0').ifEmpty { "0" }
        require(stripped.length <= 202)
        val sign =
          when {
            stripped == "0" -> 0
            text.startsWith('-') -> -1
            else -> 1
          }
        return Integer(sign, stripped)
      }

      /**
       * Schoolbook addition of unsigned magnitude strings, least significant digit first, with the
       * result reversed at the end. For "95" and "7": 5+7 gives 2 carry 1, then 9+1 gives 0 carry
       * 1, then the final carry 1 yields "201", which reverses to "102".
       */
      fun add(
        first: String,
        second: String,
      ): String {
        var carry = 0
        return buildString {
          for (i in 0 until maxOf(first.length, second.length)) {
            val value =
              (first.getOrNull(first.lastIndex - i)?.digitToInt() ?: 0) +
                (second.getOrNull(second.lastIndex - i)?.digitToInt() ?: 0) +
                carry
            append(value % 10)
            carry = value / 10
          }
          if (carry > 0) append(carry)
        }.reversed()
      }

      /**
       * This comparison is valid only because there are no leading zeros: a longer string is
       * larger, and for equal lengths the lexicographic order matches the numeric order.
       */
      fun compareDigits(
        first: String,
        second: String,
      ) =
        if (first.length != second.length) {
          first.length.compareTo(second.length)
        } else {
          first.compareTo(second)
        }

      /**
       * Requires first ≥ second. Subtracts digit by digit with a borrow and strips leading zeros.
       * For "100" minus "1", the digits built are 9, 9, 0, so "990" reverses to "099" and is
       * trimmed to "99".
       */
      fun subtract(
        first: String,
        second: String,
      ): String {
        require(compareDigits(first, second) >= 0)
        var borrow = 0
        return buildString {
          for (i in first.indices) {
            var value =
              first[first.lastIndex - i].digitToInt() -
                (second.getOrNull(second.lastIndex - i)?.digitToInt() ?: 0) -
                borrow
            borrow = if (value < 0) 1 else 0
            if (value < 0) value += 10
            append(value)
          }
        }.reversed().trimStart('0').ifEmpty { "0" }
      }
    }

    /**
     * When the signs match, the magnitude comparison is multiplied by the sign, so two negatives
     * compare inverted; two zeros compare as 0. Otherwise the signs alone decide.
     */
    override fun compareTo(other: Integer) =
      if (sign == other.sign) {
        sign * compareDigits(digits, other.digits)
      } else {
        sign.compareTo(other.sign)
      }

    fun negative() = Integer(-sign, digits)

    fun absolute() = Integer(abs(sign), digits)

    /**
     * With mixed signs, the smaller magnitude is subtracted from the larger and the larger one's
     * sign is kept. For -5 + 3, "5" ≥ "3", so the result is "-" followed by "2". Equal magnitudes
     * produce "-0", which of turns into zero.
     */
    fun plus(other: Integer): Integer =
      when {
        sign == 0 -> other
        other.sign == 0 -> this
        sign == other.sign ->
          of((if (sign < 0) "-" else "") +
            add(digits, other.digits))
        else -> {
          val comparison = compareDigits(digits, other.digits)
          if (comparison >= 0) {
            of((if (sign < 0) "-" else "") +
              subtract(digits, other.digits))
          } else {
            of((if (other.sign < 0) "-" else "") +
              subtract(other.digits, digits))
          }
        }
      }

    fun minus(other: Integer) = plus(other.negative())

    /**
     * Long multiplication: the digit pair (i, j) adds into cell i+j+1, then one right-to-left pass
     * moves the carries. For 12×34, the cells [0,3,10,8] become [0,4,0,8], and of strips "0408" to
     * 408.
     */
    fun times(other: Integer): Integer {
      if (sign == 0 || other.sign == 0) return zero
      val product = IntArray(digits.length + other.digits.length)
      for (first in digits.indices.reversed()) {
        for (second in other.digits.indices.reversed()) {
          product[first + second + 1] +=
            digits[first].digitToInt() * other.digits[second].digitToInt()
        }
      }
      for (index in product.lastIndex downTo 1) {
        product[index - 1] += product[index] / 10
        product[index] %= 10
      }
      return of(
        (if (sign != other.sign) "-" else "") +
          product.joinToString(""),
      )
    }

    /**
     * Long division that finds each quotient digit by repeated subtraction, at most nine per
     * digit. The quotient truncates toward zero and the remainder takes the dividend's sign: -7
     * divided by 2 gives (-3, -1).
     */
    fun divide(other: Integer): Pair<Integer, Integer> {
      require(other.sign != 0)
      var remainder = "0"
      val quotient = StringBuilder()
      for (digit in digits) {
        remainder = (remainder + digit).trimStart('0').ifEmpty { "0" }
        var count = 0
        while (compareDigits(remainder, other.digits) >= 0) {
          remainder = subtract(remainder, other.digits)
          count++
        }
        quotient.append(count)
      }
      return of((if (sign * other.sign < 0) "-" else "") + quotient) to
        of((if (sign < 0) "-" else "") + remainder)
    }

    /**
     * Magnitude length plus one for a minus sign; Rational.of limits this.
     */
    val signedLength: Int get() = digits.length + if (sign < 0) 1 else 0

    override fun equals(other: Any?) =
      other is Integer && sign == other.sign && digits == other.digits

    override fun hashCode() = 31 * sign + digits.hashCode()
  }

  /**
   * Parse-tree node. op 'n' is a numeric leaf held in number, 'p' is unary plus, '~' is unary
   * minus, and any other op is a binary operator over a and b.
   */
  private class Expression(
    val op: Char,
    val number: String = "",
    val a: Expression? = null,
    val b: Expression? = null,
  ) {
    /**
     * Evaluates the tree bottom-up into an exact Rational. Rational.of throws on division by a
     * zero value or on oversized parts.
     */
    fun value(): Rational =
      when (op) {
        'n' -> {
          val parts = number.split(*charArrayOf())
          val decimals = parts.getOrElse(1) { "" }
          Rational.of(
            Integer.of(parts[0] + decimals),
            Integer.of("1" + "0".repeat(decimals.length)),
          )
        }
        'p' -> a!!.value()
        '~' -> a!!.value().negative()
        else ->
          a!!.value().calc(
            op,
            b!!.value(),
          )
      }

    /**
     * Builds a string that ignores operand order inside flattened sums and products. "1+2" and
     * "2+1" both become "sum[+1,+2]". No arithmetic is done, so "2*3" does not match "6". Division
     * keeps its order as "/(a,b)", and leading zeros are dropped from numbers, so "007" gives "7".
     */
    fun canonical(): String =
      when (op) {
        '+', '-', '~', '*' -> {
          val terms =
            mutableListOf<String>().also {
              if (op == '*') collectProduct(it, this) else collectSum(it, this, 1)
            }.sorted()
          "${if (op == '*') "*" else "sum"}[${
            terms.joinToString(",")
          }]"
        }
        'n' -> number.replace(Regex("^0+(?=[0-9])"), "")
        'p' -> a!!.canonical()
        else ->
          "$op(${a!!.canonical()}${
            b?.let { ",${it.canonical()}" }.orEmpty()
          })"
      }

    /**
     * Flattens nested +, - and ~ nodes, passing the sign down so that subtracted subtrees are
     * negated. "1-(2-3)" yields +1, -2, +3. A product inside a sum becomes a single term through
     * its own canonical form.
     */
    private fun collectSum(
      target: MutableList<String>,
      node: Expression,
      sign: Int,
    ) {
      when (node.op) {
        '+' -> collectSum(target, node.a!!, sign).also { collectSum(target, node.b!!, sign) }
        '-' -> collectSum(target, node.a!!, sign).also { collectSum(target, node.b!!, -sign) }
        '~' -> collectSum(target, node.a!!, -sign)
        else -> target.add((if (sign > 0) "+" else "-") + node.canonical())
      }
    }

    /**
     * Only '*' is flattened. A '/' node or a sum becomes one factor.
     */
    private fun collectProduct(
      target: MutableList<String>,
      node: Expression,
    ) {
      if (node.op == '*') {
        collectProduct(target, node.a!!)
        collectProduct(target, node.b!!)
      } else {
        target.add(node.canonical())
      }
    }
  }

  /**
   * Recursive-descent parser over the token list. The call chain sum, then product, then primary
   * sets precedence, and both binary levels are left-associative, so "1-2-3" parses as (1-2)-3.
   * position is shared state that advances as tokens are consumed.
   */
  private class Parser(private val text: String) {
    /**
     * Numbers with an optional decimal part, parentheses and the four operators are the only
     * tokens. findAll skips any other character, and parse catches that.
     */
    private val tokens =
      Regex("[0-9]+(?:\\.[0-9]+)?|[()+*/-]")
        .findAll(text)
        .map { it.value }
        .toList()

    private var position = 0

    fun parse(): Expression {
      require(text.isNotEmpty() && text.length <= 160 && tokens.size <= 80)
      // The tokens must rebuild the whole text, so any character the tokenizer skipped makes the
      // input invalid. norm has already removed whitespace.
      require(tokens.joinToString("") == text)
      val value = sum()
      // Leftover tokens, such as an unmatched ")", are rejected.
      require(position == tokens.size)
      return value
    }

    private fun sum(): Expression {
      var value = product()
      while (tokens.getOrNull(position) in listOf("+", "-")) {
        val operation = tokens[position++][0]
        value = Expression(operation, a = value, b = product())
      }
      return value
    }

    private fun product(): Expression {
      var value = primary()
      while (tokens.getOrNull(position) in listOf("*", "/")) {
        val operation = tokens[position++][0]
        value = Expression(operation, a = value, b = primary())
      }
      return value
    }

    /**
     * A unary sign recurses into primary, so "--3" nests two '~' nodes. A parenthesized group
     * restarts at sum and must be closed by ")".
     */
    private fun primary(): Expression {
      val token = tokens.getOrNull(position++) ?: error("Missing number")
      return when (token) {
        "(" -> {
          val value = sum()
          require(tokens.getOrNull(position++) == ")")
          value
        }
        "+", "-" ->
          Expression(
            if (token == "-") '~' else 'p',
            a = primary(),
          )
        else -> {
          require(token.matches(Regex("")))
          Expression('n', number = token)
        }
      }
    }
  }

  /**
   * Normalizes both strings, parses each into a tree and compares the exact Rational values. Any
   * exception, including a parse or range failure, yields false.
   */
  fun equalNumber(
    first: String,
    second: String,
    nfkc: (String) -> String,
  ): Boolean =
    runCatching {
      val left = norm(first, nfkc)
      val right = norm(second, nfkc)
      left.matches(Regex("")) &&
        right.matches(Regex("")) &&
        Parser(left).parse().value() == Parser(right).parse().value()
    }.getOrDefault(false)

  /**
   * Normalizes and lowercases the text, then drops the first suffix from the unit's candidate list
   * that the text ends with. An unlisted unit gives an empty list, and the error that follows
   * surfaces as false in the callers.
   */
  private fun quantity(
    text: String,
    unit: String,
    nfkc: (String) -> String,
  ): String {
    val value = norm(text, nfkc).lowercase()
    val units =
      when (unit) {
        "" -> listOf("", "")
        "mm" -> listOf("", "mm")
        "" -> listOf("", "")
        else -> emptyList()
      }
    val used = units.firstOrNull(value::endsWith) ?: error("Missing unit")
    return value.dropLast(used.length)
  }

  /**
   * A non-array throws. Elements are read through opt.
   */
  private fun array(value: Any?): List<Any?> {
    val array =
      value as? JSONArray
        ?: error("Not an array")
    return (0 until array.length()).map { array.opt(it) }
  }
  private fun jsonValue(text: String) = mathJSONValue(text)
  /**
   * JavaScript-style indexing: by position in an array, by string key in an object, or one
   * character of a string. Any other value gives null.
   */
  private fun element(
    value: Any?,
    index: Int,
  ): Any? =
    when (value) {
      is JSONArray -> value.opt(index)
      is JSONObject -> value.opt(index.toString())
      is String -> value.getOrNull(index)?.toString()
      else -> null
    }
  /**
   * Accepts only Number instances that are finite. A numeric string such as "3" throws.
   */
  private fun number(value: Any?) =
    (value as? Number)?.toDouble()
      ?.takeIf { it.isFinite() }
      ?: error("Not a finite number")
  /**
   * Mirrors JavaScript String conversion. Integral values below 1e16 print without ".0", so 3.0
   * gives "3". Arrays are joined with commas and null elements become empty, so [1,null,2] gives
   * "1,,2". Objects become "[object Object]".
   */
  private fun jsString(value: Any?): String =
    when (value) {
      is String -> value
      is Number ->
        number(value).let {
          if (it % 1.0 == 0.0 && abs(it) < 1e16) {
            it.toLong().toString()
          } else {
            it.toString()
          }
        }
      is Boolean -> value.toString()
      is JSONObject -> "[object Object]"
      is JSONArray -> array(value).joinToString(",") {
        it.takeUnless { value -> value == null }?.let(::jsString) ?: ""
      }
      null -> "null"
      else -> error("Not a scalar")
    }
  /**
   * Exactly two finite numbers are required. When bounded, both must lie in the 0–600 drawing
   * area.
   */
  private fun point(
    value: Any?,
    bounded: Boolean = true,
  ): Pair<Double, Double> {
    val values = array(value)
    require(values.size == 2)
    val pair = number(values[0]) to number(values[1])
    if (bounded) {
      require(
        pair.first in 0.0..600.0 &&
          pair.second in 0.0..600.0,
      )
    }
    return pair
  }

  private fun distance(
    first: Pair<Double, Double>,
    second: Pair<Double, Double>,
  ) = hypot(
    first.first - second.first,
    first.second - second.second,
  )

  /**
   * For number, quantity, expression, regions and angle, the accepted text is used as is. Other
   * kinds must parse into a non-null JSON value.
   */
  private fun reference(
    math: JSONObject,
    text: String,
  ): Any =
    when (math.optString("kind")) {
      "number", "quantity", "expression", "regions", "angle" -> text
      else -> mathJSONValue(text) ?: error("Missing reference")
    }

  /**
   * Unlike reference, regions and angle responses are parsed as JSON here, because the user
   * submits geometry or indices rather than text.
   */
  private fun actual(
    math: JSONObject,
    text: String,
  ): Any =
    when (math.optString("kind")) {
      "number", "quantity", "expression" -> text
      else -> mathJSONValue(text) ?: error("Missing response")
    }

  /**
   * Branches on the kind. Exceptions are not caught here; they propagate to the runCatching of the
   * public callers.
   */
  private fun compare(
    math: JSONObject,
    userValue: Any?,
    referenceValue: Any?,
    nfkc: (String) -> String,
  ): Boolean {
    return when (math.optString("kind")) {
      "number" ->
        equalNumber(
          jsString(userValue),
          jsString(referenceValue),
          nfkc,
        )
      "quantity" ->
        equalNumber(
          quantity(jsString(userValue), math.optString("unit"), nfkc),
          quantity(jsString(referenceValue), math.optString("unit"), nfkc),
          nfkc,
        )
      "expression" -> {
        val user = Parser(norm(jsString(userValue), nfkc)).parse()
        val reference = Parser(norm(jsString(referenceValue), nfkc)).parse()
        // Both evaluations are run only for their failures: division by zero or oversized numbers
        // throws, so such input is rejected even when the canonical forms would match.
        user.value()
        reference.value()
        user.canonical() == reference.canonical()
      }
      "regions" -> {
        // Selected region indices must be distinct integers in [0, parts). Only their count
        // matters: selecting 3 of 6 parts is checked as "3/6" against the reference with
        // equalNumber.
        val user = array(userValue).map(::number)
        user.size == user.toSet().size &&
        user.all {
          it % 1.0 == 0.0 &&
            it >= 0 &&
            it < math.optInt("parts")
        } &&
        equalNumber(
          "${user.size}/${math.optInt("parts")}",
          jsString(referenceValue),
          nfkc,
        )
      }
      "blanks" -> {
        // The user array must have one entry per label, and each entry must be a string. A missing
        // reference entry becomes "null" through jsString.
        val user = array(userValue)
        val reference = array(referenceValue)
        user.size == math.strings("labels").size &&
        user.indices.all {
          user[it] is String &&
            equalNumber(
              user[it] as String,
              jsString(reference.getOrNull(it)),
              nfkc,
            )
        }
      }
      "angle" -> {
        val user =
          userValue as? JSONObject
            ?: error("Not angle geometry")
        // In measure mode, the rotation magnitude must be at most 360 and the reading must equal
        // the reference number.
        if (math.optString("mode") == "measure") {
          abs(number(user.opt("rotation"))) <= 360.0 &&
            equalNumber(
              jsString(user.opt("reading")),
              jsString(referenceValue),
              nfkc,
            )
        } else {
          // In draw mode, the vertex must sit within 3 units of (180, 240), the arm must be at
          // least 60 long, and the end must not be lower on screen. The y difference is flipped
          // for atan2. For an end at (240, 180): atan2(60, 60) is 45°, which must be within 2° of
          // the reference.
          val vertex = point(user.opt("vertex"))
          val end = point(user.opt("end"))
          distance(vertex, 180.0 to 240.0) <= 3.0 &&
            distance(vertex, end) >= 60.0 &&
            end.second <= vertex.second &&
            abs(
              atan2(
                vertex.second - end.second,
                end.first - vertex.first,
              ) * 180 / PI - jsString(referenceValue).toDouble(),
            ) <= 2.0
        }
      }
      "table" -> {
        // Each user cell must be 1–6 digits and is converted to Int, so "007" is compared as "7".
        // Rows become comma-joined strings. Duplicate user rows fail, and sorting both lists makes
        // row order irrelevant. Reference cells are only stringified.
        val user = array(userValue)
        val reference = array(referenceValue)
        val columns = math.strings("columns").size
        if (user.size != reference.size) {
          false
        } else {
          val u =
            user.map {
              val row = array(it)
              require(row.size == columns)
              row.map {
                val text =
                  jsString(it)
                require(
                  text.matches(Regex("[0-9]{1,6}")),
                )
                text.toInt()
              }.joinToString(",")
            }
          val r =
            reference.map {
              array(it).joinToString(",") {
                jsString(it)
              }
            }
          u.toSet().size == u.size && u.sorted() == r.sorted()
        }
      }
      "circles" -> {
        // Each center must lie within 3 units of (180, 150). The radius is the pixel distance
        // divided by 40, so an edge 100 away gives 2.5. The sorted radii are compared pairwise
        // with the sorted expected values, within 0.08.
        val user = array(userValue)
        val expected = array(referenceValue).map(::number).sorted()
        if (user.size != expected.size) {
          false
        } else {
          val radii =
            user.map {
              val circle =
                it as? JSONObject
                  ?: error(
                    "Not circle geometry",
                  )
              val center = point(circle.opt("center"))
              val edge = point(circle.opt("edge"))
              require(distance(center, 180.0 to 150.0) <= 3.0)
              distance(center, edge) / 40
            }.sorted()
          radii.indices.all { abs(radii[it] - expected[it]) <= 0.08 }
        }
      }
      else -> false
    }
  }

  /**
   * True when any accepted text matches the response. The question must be of type "text",
   * optionIDs must be empty and the text at most 2,000 characters. A missing answer object or any
   * exception yields false.
   */
  fun correct(
    question: JSONObject,
    text: String,
    optionIDs: List<String> = emptyList(),
    nfkc: (String) -> String,
  ): Boolean =
    runCatching {
      val math = question.optJSONObject("math") ?: error("Missing math")
      question.optString("type") == "text" &&
        optionIDs.isEmpty() &&
        text.length <= 2_000 &&
        question.optJSONObject("answer")
          ?.strings("acceptedTexts")
          ?.any { answer ->
            compare(
              math,
              actual(math, text),
              reference(math, answer),
              nfkc,
            )
          }
          ?: false
    }.getOrDefault(false)

  /**
   * Checks only that the response is filled in with the right shape for the kind, not that it is
   * correct. A failed cast or point check throws and yields false.
   */
  fun complete(
    question: JSONObject,
    text: String,
    optionIDs: List<String> = emptyList(),
  ): Boolean =
    runCatching {
      require(
        validPublicConfiguration(question) &&
          optionIDs.isEmpty() &&
          text.length <= 2_000,
      )
      val math = question.optJSONObject("math")!!
      when (math.optString("kind")) {
        "blanks" -> {
          val answer = array(mathJSONValue(text))
          answer.size == math.strings("labels").size &&
          answer.all { it is String && it.isNotBlank() }
        }
        "angle" -> {
          val value = mathJSONValue(text) as JSONObject
          if (math.optString("mode") == "measure") {
            abs(number(value.opt("rotation"))) <= 360.0 &&
              value.opt("reading").let { it is String && it.isNotBlank() }
          } else {
            // These point calls only validate: the default bounded check enforces the 0–600 area.
            point(value.opt("vertex"))
            point(value.opt("end"))
            true
          }
        }
        "table" -> {
          val rows = array(mathJSONValue(text))
          rows.size in 1..12 &&
            rows.all {
              array(it).let { cells ->
                cells.size == math.strings("columns").size &&
                  cells.all { cell -> cell is String && cell.isNotBlank() }
              }
            }
        }
        "circles" -> {
          val circles = array(mathJSONValue(text))
          circles.size in 1..3 &&
            circles.all {
              val circle = it as JSONObject
              point(circle.opt("center"))
              point(circle.opt("edge"))
              true
            }
        }
        "regions" -> {
          val selected = array(mathJSONValue(text)).map(::number)
          selected.size <= math.optInt("parts") &&
            selected.distinct().size == selected.size &&
            selected.all {
              it % 1.0 == 0.0 &&
                it >= 0 &&
                it < math.optInt("parts")
            }
        }
        "number", "quantity", "expression" -> text.isNotBlank()
        else -> false
      }
    }.getOrDefault(false)

  /**
   * Checks the question's math configuration without looking at its answers. Labels and columns
   * must be 1–8 strings. Measure mode needs an integer givenDegrees in 1–179, and draw mode must
   * not have one. Regions need a known shape and an integer parts in 2–12, with pentagon fixed at
   * 5.
   */
  fun validPublicConfiguration(question: JSONObject): Boolean =
    runCatching {
      val math = question.optJSONObject("math") ?: error("Missing math")
      val kind = math.optString("kind")
      require(
        question.optString("type") == "text" &&
          kind in kinds,
      )
      when (kind) {
        "blanks" ->
          array(math.opt("labels")).let { labels ->
            require(
              labels.size in 1..8 &&
                labels.all { it is String },
            )
          }
        "table" ->
          array(math.opt("columns")).let { columns ->
            require(
              columns.size in 1..8 &&
                columns.all { it is String },
            )
          }
        "quantity" ->
          require(
            math.optString("unit") in
              listOf("", "", "mm"),
          )
        "angle" -> {
          require(math.optString("mode") in listOf("draw", "measure"))
          if (math.optString("mode") == "measure") {
            val given =
              number(math.opt("givenDegrees"))
            require(given % 1.0 == 0.0 && given in 1.0..179.0)
          } else {
            require(!math.has("givenDegrees"))
          }
        }
        "circles" -> Unit
        "regions" -> {
          require(
            math.optString("shape") in
              listOf("pentagon", "rectangle", "circle"),
          )
          val parts = number(math.opt("parts"))
          require(parts % 1.0 == 0.0 && parts in 2.0..12.0)
          if (math.optString("shape") == "pentagon") {
            require(parts == 5.0)
          }
        }
        "number", "expression" -> Unit
        else -> Unit
      }
      true
    }.getOrDefault(false)

  /**
   * Adds answer checks to the public validation. At least one accepted text is required, and every
   * one must pass its kind's rule; comparing a value with itself exercises parsing and range
   * limits.
   */
  fun validConfiguration(
    question: JSONObject,
    nfkc: (String) -> String,
  ): Boolean =
    runCatching {
      require(validPublicConfiguration(question))
      val math = question.optJSONObject("math")!!
      val kind = math.optString("kind")
      val answers =
        question.optJSONObject("answer")
          ?.strings("acceptedTexts")
          ?: emptyList()
      require(answers.isNotEmpty())
      answers.all { text ->
        val value = reference(math, text)
        when {
          kind == "number" ||
            kind == "expression" ->
            compare(math, value, value, nfkc)
          kind == "quantity" ->
            compare(math, value, value, nfkc)
          // A regions answer must be "a/b" and match the value rounded to the configured parts.
          // With parts 6, "1/2" gives floor(0.5×6+0.5)=3, so it is compared with "3/6".
          kind == "regions" ->
            if (text.matches(Regex("[0-9]+/[0-9]+"))) {
              val parts = text.split(*charArrayOf())
              val selected = parts[0]
              val total = parts[1]
              equalNumber(
                text,
                "${
                  floor(selected.toDouble() / total.toDouble() * math.optInt("parts") + 0.5).toInt()
                }/${math.optInt("parts")}",
                nfkc,
              )
            } else {
              false
            }
          kind == "blanks" ->
            array(value).size == math.strings("labels").size &&
              compare(math, value, value, nfkc)
          kind == "angle" -> {
            // A draw answer must be a finite number strictly between 0 and 180. A measure answer
            // must equal givenDegrees.
            if (math.optString("mode") == "draw") {
              text.toDoubleOrNull()?.let {
                it.isFinite() && it > 0 && it < 180
              } == true
            } else {
              equalNumber(
                text,
                math.optInt("givenDegrees").toString(),
                nfkc,
              )
            }
          }
          kind == "table" ->
            array(value).size in 1..12 &&
              compare(math, value, value, nfkc)
          // Between 1 and 3 circles, each with an expected radius from 0.5 to 3.0.
          kind == "circles" ->
            array(value).let { circles ->
              circles.size in 1..3 &&
                circles.all { number(it) in 0.5..3.0 }
            }
          else -> false
        }
      }
    }.getOrDefault(false)

  /**
   * Used only for blanks. Each label is paired with a marker chosen by equalNumber, and missing
   * entries stand as "undefined" in the JavaScript manner. The first accepted text is the
   * reference, and any failure returns an empty string.
   */
  fun feedback(
    question: JSONObject,
    text: String,
    nfkc: (String) -> String,
  ): String =
    runCatching {
      val math = question.optJSONObject("math") ?: error("Missing math")
      require(math.optString("kind") == "blanks")
      val user =
        jsonValue(text)
          ?: error("Missing response")
      val reference =
        jsonValue(
          question
            .optJSONObject("answer")!!
            .strings("acceptedTexts")
            .first(),
        )
          ?: error("Missing reference")
      math.strings("labels")
        .mapIndexed { index, label ->
          val expected =
            element(reference, index)?.let(::jsString) ?: "undefined"
          "$label${
            if (
              equalNumber(
                element(user, index)?.let(::jsString) ?: "undefined",
                expected,
                nfkc,
              )
            ) "" else ""
          }"
        }
        .joinToString("")
    }.getOrDefault("")

  /**
   * Rounds a non-negative double to two decimals, half up, using the exact binary value rather
   * than a printed form. The mantissa with its implicit bit, times 100, is scaled by 2 raised to
   * the exponent (the biased exponent minus 1075). For 0.125, that is 12.5 hundredths; twice the
   * remainder equals the denominator, so it rounds to 13 and gives "0.13".
   */
  private fun fixedTwo(value: Double): String {
    require(value.isFinite() && value >= 0)
    // Zero and anything that would round to zero return early, which also covers subnormal inputs.
    if (value < 0.005) return "0.00"
    val bits = value.toBits()
    val exponent = (bits ushr 52 and 0x7ffL).toInt() - 1075
    // Exact value in hundredths as scaled / denominator, using the decimal integers above
    var scaled =
      Integer.of((bits and 0xfffffffffffffL or 0x10000000000000L).toString())
        .times(Integer.of("100"))
    var denominator = Integer.one
    repeat(abs(exponent)) {
      val two = Integer.of("2")
      if (exponent < 0) {
        denominator = denominator.times(two)
      } else {
        scaled = scaled.times(two)
      }
    }
    val (quotient, remainder) = scaled.divide(denominator)
    val rounded =
      if (remainder.times(Integer.of("2")) >= denominator) {
        quotient.plus(Integer.one)
      } else {
        quotient
      }
    // Padding to three digits keeps at least one digit before the point, so 13 becomes "013" and
    // then "0.13".
    val text = rounded.digits.padStart(3, '0')
    return "${text.dropLast(2)}.${text.takeLast(2)}"
  }

  /**
   * Builds display text for an accepted answer when referenceAnswer is set, or for a user response
   * otherwise. Regions responses show the count over parts. Circle responses show radii from
   * unbounded points, divided by 40 and formatted by fixedTwo. Drawn angles are rounded to whole
   * degrees with floor(x+0.5). Any failure returns an empty string.
   */
  fun describe(
    question: JSONObject,
    text: String,
    referenceAnswer: Boolean = false,
  ): String =
    runCatching {
      val math = question.optJSONObject("math") ?: error("Missing math")
      when (math.optString("kind")) {
        "number",
        "quantity",
        "expression",
        -> text
        "regions" ->
          if (referenceAnswer) {
            "${text}，位置可以不同"
          } else {
            "${array(mathJSONValue(text)).size}/${math.optInt("parts")}"
          }
        "blanks" -> {
          val value =
            jsonValue(text)
              ?: error("Missing response")
          math.strings("labels")
            .mapIndexed { index, label ->
              "$label${element(value, index)?.let(::jsString) ?: ""}"
            }
            .joinToString("")
        }
        "table" ->
          array(mathJSONValue(text)).joinToString("") { row ->
            array(row).joinToString("") {
              jsString(it)
            }
          }
        "circles" ->
          array(mathJSONValue(text)).let { circles ->
            if (referenceAnswer) {
              "${
                circles.joinToString("") {
                  jsString(
                    it,
                  )
                }
              } 厘米，同一圆心"
            } else {
              circles.joinToString("") {
                val circle = it as JSONObject
                val radius =
                  distance(
                    point(circle.opt("center"), bounded = false),
                    point(circle.opt("edge"), bounded = false),
                  ) / 40
                "${fixedTwo(radius)}"
              }
            }
          }
        "angle" ->
          if (referenceAnswer) {
            text + "" + (if (math.optString("mode") == "draw") "（作图容差2°）" else "")
          } else {
            val value = mathJSONValue(text) as JSONObject
            if (math.optString("mode") == "measure") {
              require(value.has("reading"))
              jsString(value.opt("reading")) + ""
            } else {
              val vertex = point(value.opt("vertex"), bounded = false)
              val end = point(value.opt("end"), bounded = false)
              val degrees =
                floor(
                  atan2(
                    vertex.second - end.second,
                    end.first - vertex.first,
                  ) * 180 / PI + 0.5,
                ).toInt()
              "" + degrees + ""
            }
          }
        else -> text
      }
    }.getOrDefault("")
}
