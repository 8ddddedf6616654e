/*
 * Represents a Persian-calendar year and month for reports, stepping across year boundaries and
 * converting to a Gregorian start date through PersianDate.
 */
package ir.ellaro.car

import java.time.LocalDate

val monthNames = listOf("فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور", "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند")

data class ReportMonth(val year: Int, val month: Int) {
    val start: LocalDate get() = PersianDate.toGregorian(year, month, 1)
    val next get() = if (month == 12) ReportMonth(year + 1, 1) else ReportMonth(year, month + 1)
    val previous get() = if (month == 1) ReportMonth(year - 1, 12) else ReportMonth(year, month - 1)
    // month is 1-based, so month 1 maps to monthNames[0].
    val label get() = "${monthNames[month - 1]} ${fa(year)}"

    companion object {
        fun of(date: LocalDate): ReportMonth {
            val value = PersianDate.fromGregorian(date)
            return ReportMonth(value.first, value.second)
        }
    }
}
