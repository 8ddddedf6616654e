/*
 * Stateless input helpers: a plate-letter table, digit trimming, mobile-number normalisation, a
 * ten-digit checksum test and a seconds countdown; each result depends only on its arguments.
 */
package ir.ellaro.car

// Each plate letter with the Latin name the letter menu shows beside it.
data class PlateLetter(val persian: String, val english: String)

val PlateLetters = listOf(PlateLetter("ب", "B"), PlateLetter("ج", "J"), PlateLetter("د", "D"), PlateLetter("س", "S"), PlateLetter("ص", "Sad"), PlateLetter("ط", "Ta"), PlateLetter("ق", "Gh"), PlateLetter("ل", "L"), PlateLetter("م", "M"), PlateLetter("ن", "N"), PlateLetter("و", "V"), PlateLetter("ه", "H"), PlateLetter("ی", "Y"), PlateLetter("ت", "T"), PlateLetter("ع", "Ein"), PlateLetter("پ", "P"), PlateLetter("ث", "Se"), PlateLetter("ز", "Z"), PlateLetter("ژ", "Zh"), PlateLetter("ش", "Sh"), PlateLetter("ف", "F"), PlateLetter("ک", "K"), PlateLetter("گ", "G"))

fun numericInput(value: String, limit: Int) = value.digits().filter { it in '0'..'9' }.take(limit)

/**
 * E.g. 989123456789 loses 98, gains a leading 0 and becomes 09123456789; anything not 09 plus nine
 * digits gives null.
 */
fun iranMobile(value: String): String? {
    var digits = value.digits().filter { it in '0'..'9' }
    digits = when { digits.startsWith("0098") -> digits.drop(4); digits.startsWith("98") && digits.length == 12 -> digits.drop(2); else -> digits }
    if (digits.length == 10 && digits.startsWith("9")) digits = "0$digits"
    return digits.takeIf { it.matches(Regex("09[0-9]{9}")) }
}

fun nationalCodeValid(value: String): Boolean {
    val digits = numericInput(value, 11)
    if (digits.length != 10 || digits.toSet().size == 1) return false
    // Weights 10 down to 2 on the first nine digits: 0013542419 sums to 101, 101 % 11 = 2, check
    // 11 − 2 = 9, matching the last digit.
    val rest = digits.take(9).mapIndexed { index, char -> (char - '0') * (10 - index) }.sum() % 11
    val check = if (rest < 2) rest else 11 - rest
    return digits.last() - '0' == check
}

/**
 * Rounds remaining milliseconds up: 1999 ms gives 2, and overdue deadlines give 0.
 */
fun remainingSeconds(deadline: Long, elapsed: Long) = ((deadline - elapsed + 999) / 1000).coerceAtLeast(0L).toInt()
