/*
 * Helpers for Persian number text: they turn Persian and Arabic-Indic digits into ASCII digits,
 * turn ASCII digits into Persian ones, and format amounts in toman.
 */
package ir.ellaro.car

import java.util.Locale

// Converts Persian and Arabic-Indic digits to ASCII and drops grouping separators.
fun digits(value: String): String = value.map {
    // For example, '۳' has code 1779, so it maps to '0' + 3, which is '3'.
    when (it.code) { in 1776..1785 -> '0' + (it.code - 1776); in 1632..1641 -> '0' + (it.code - 1632); else -> it }
}.joinToString("").replace(",", "").replace("٬", "")

@JvmName("digitsOf") fun String.digits() = digits(this)

fun fa(value: Any): String = value.toString().map { if (it.code in 48..57) ('۰'.code + it.code - 48).toChar() else it }.joinToString("")
@JvmName("faOf") fun Any.fa() = fa(this)

/**
 * For example, 1234567.0 becomes "1,234,567", then "1٬234٬567", then Persian digits followed by "
 * تومان".
 */
fun money(value: Double): String = fa("%,.0f".format(Locale.US, value).replace(",", "٬")) + " تومان"
