package ir.ellaro.car

val PlateLetters = listOf("ب", "ج", "د", "س", "ص", "ط", "ق", "ل", "م", "ن", "و", "ه", "ی", "ت", "ع", "پ", "ث", "ز", "ژ", "ش", "ف", "ک", "گ")

fun numericInput(value: String, limit: Int) = value.digits().filter { it in '0'..'9' }.take(limit)

fun iranMobile(value: String): String? {
    var digits = value.digits().filter { it in '0'..'9' }
    // 0098 is always stripped, but a bare 98 only on a 12-digit number, so shorter numbers
    // starting with 98 are kept.
    digits = when { digits.startsWith("0098") -> digits.drop(4); digits.startsWith("98") && digits.length == 12 -> digits.drop(2); else -> digits }
    if (digits.length == 10 && digits.startsWith("9")) digits = "0$digits"
    return digits.takeIf { it.matches(Regex("09[0-9]{9}")) }
}

fun nationalCodeValid(value: String): Boolean {
    val digits = numericInput(value, 11)
    if (digits.length != 10 || digits.toSet().size == 1) return false
    val rest = digits.take(9).mapIndexed { index, char -> (char - '0') * (10 - index) }.sum() % 11
    val check = if (rest < 2) rest else 11 - rest
    return digits.last() - '0' == check
}

/**
 * Rounds up, so 1001 left gives 2 and anything past the deadline gives 0.
 */
fun remainingSeconds(deadline: Long, elapsed: Long) = ((deadline - elapsed + 999) / 1000).coerceAtLeast(0L).toInt()
