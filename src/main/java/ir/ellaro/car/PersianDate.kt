/*
 * Converts between a Gregorian LocalDate and a Jalali year/month/day triple using integer
 * day-count arithmetic, and wraps that for UI text. display() turns an ISO date into a formatted
 * Jalali string and returns empty text on any failure. parse() turns Jalali text back into an ISO
 * date string, or null.
 */
package ir.ellaro.car

import java.time.LocalDate
import java.time.Year
import java.util.Locale

object PersianDate {
    /**
     * Days before each Gregorian month in a non-leap year, indexed by month - 1.
     */
    private val monthStarts = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)

    // Arithmetic Gregorian to Jalali conversion based on day counts.
    fun fromGregorian(date: LocalDate): Triple<Int, Int, Int> {
        val year = date.year
        val month = date.monthValue
        val day = date.dayOfMonth
        // Months after February use the next year's leap counts, so the current year's leap day is
        // counted only once the date is past it.
        val gregorianYear = if (month > 2) year + 1 else year
        var days = 365 * year + 355666 + (gregorianYear + 3) / 4 - (gregorianYear + 99) / 100 + (gregorianYear + 399) / 400 + day + monthStarts[month - 1]
        var persianYear = 33 * (days / 12053) - 1595
        days %= 12053
        persianYear += 4 * (days / 1461)
        days %= 1461
        if (days > 365) {
            persianYear += ((days - 1) / 365)
            days = (days - 1) % 365
        }
        // days is now a 0-based day of the year. Months 1–6 have 31 days and months 7–12 have 30.
        // For example, days 40 gives month 2 day 10, and days 200 gives month 7 day 15.
        val persianMonth = if (days < 186) 1 + days / 31 else 7 + (days - 186) / 30
        val persianDay = 1 + if (days < 186) days % 31 else (days - 186) % 30
        return Triple(persianYear, persianMonth, persianDay)
    }

    // Arithmetic Jalali to Gregorian conversion based on day counts.
    fun toGregorian(year: Int, month: Int, day: Int): LocalDate {
        val persianYear = year + 1595
        var days = 365 * persianYear - 355668 + (persianYear / 33) * 8 + (persianYear % 33 + 3) / 4 + day
        // Adds the days of all whole months before month; for example, month 8 adds 30 + 186 =
        // 216.
        days += if (month < 7) (month - 1) * 31 else (month - 7) * 30 + 186
        var gregorianYear = 400 * (days / 146097)
        days %= 146097
        if (days > 36524) {
            gregorianYear += 100 * (--days / 36524)
            days %= 36524
            if (days >= 365) days++
        }
        gregorianYear += 4 * (days / 1461)
        days %= 1461
        if (days > 365) {
            gregorianYear += ((days - 1) / 365)
            days = (days - 1) % 365
        }
        var gregorianDay = days + 1
        val monthDays = intArrayOf(0, 31, if (Year.isLeap(gregorianYear.toLong())) 29 else 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
        var gregorianMonth = 1
        // Walks the month lengths of the computed year, subtracting each one until the remaining
        // day fits.
        while (gregorianMonth <= 12) {
            val length = monthDays[gregorianMonth]
            if (gregorianDay <= length) break
            gregorianDay -= length
            gregorianMonth++
        }
        return LocalDate.of(gregorianYear, gregorianMonth, gregorianDay)
    }

    fun display(iso: String): String = runCatching {
        val (y, m, d) = fromGregorian(LocalDate.parse(iso))
        fa("%04d/%02d/%02d".format(Locale.US, y, m, d))
    }.getOrDefault("")

    fun parse(text: String): String? = runCatching {
        // Accepts "/" or "-" as separators; any part that is not a number throws, which yields
        // null.
        val p = digits(text).split('/', '-').map(String::toInt)
        require(p.size == 3 && p[0] in 1300..1550 && p[1] in 1..12 && p[2] in 1..31)
        // The round-trip check rejects days past a month's length. For example, 1403/07/31 has the
        // same day count as 1403/08/01, so it reads back as 08/01 and is rejected. The result is
        // LocalDate.toString(), in yyyy-MM-dd form.
        toGregorian(p[0], p[1], p[2]).also { require(fromGregorian(it) == Triple(p[0], p[1], p[2])) }.toString()
    }.getOrNull()
}
