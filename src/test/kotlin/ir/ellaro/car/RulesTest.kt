/*
 * Checks pure helpers that need no Android: digit conversion between Persian or Arabic-Indic and
 * ASCII, money formatting, Persian-calendar conversion, parsing and display, Iranian plate
 * parsing, and the upcoming and dueText pair that turns record rows into ordered due items with
 * readable wording. The due test builds rows by hand, so each expected position traces back to one
 * field of one row.
 */
package ir.ellaro.car

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test fun digitsAndFaConvertBothWays() {
        assertEquals("12500", "۱۲٬۵۰۰".digits())
        assertEquals("2024", "٢٠٢٤".digits())
        assertEquals("۱۴۰۳/۰۱", "1403/01".fa())
        assertEquals("۱٬۲۳۴٬۵۶۷ تومان", money(1234567.0))
    }

    @Test fun persianDateRoundTripsAndRejectsImpossibleDays() {
        // 2024-03-20 is 1 Farvardin 1403, the Persian new year, a fixed point checked both ways
        // and through parse and display, which also convert digits.
        assertEquals(Triple(1403, 1, 1), PersianDate.fromGregorian(LocalDate.of(2024, 3, 20)))
        assertEquals(LocalDate.of(2024, 3, 20), PersianDate.toGregorian(1403, 1, 1))
        assertEquals("2024-03-20", PersianDate.parse("۱۴۰۳/۰۱/۰۱"))
        assertEquals("۱۴۰۳/۰۱/۰۱", PersianDate.display("2024-03-20"))
        // month 7 has 30 days and 1402 is not a leap year, so both roll over and are refused
        assertNull(PersianDate.parse("1402/07/31"))
        assertNull(PersianDate.parse("1402/12/30"))
        // display gives an empty string instead of throwing when its input is not an ISO date.
        assertEquals("", PersianDate.display("not a date"))
    }

    @Test fun plateParsesAndIsCompleteOnlyWithRegionAndKnownLetter() {
        val plate = IranPlate.parse("۱۲ ب ۳۴۵ ایران ۶۷")
        assertEquals(IranPlate("12", "ب", "345", "67"), plate)
        assertTrue(plate.complete)
        assertEquals("12 ب 345 ایران 67", plate.display())
        // The first plate has no two-digit region; the second has every digit group but a letter
        // outside the known set.
        assertFalse(IranPlate.parse("12ب345").complete)
        assertFalse(IranPlate.parse("12ح34567").complete)
        assertTrue(IranPlate.parse("nonsense").empty)
    }

    /**
     * Builds a guest-space row; vehicle links a record to a car row's id, and deleted marks a row
     * as removed.
     */
    private fun row(id: String, kind: String, vehicle: String, data: String, deleted: Boolean = false) =
        Record("guest", id, vehicle, kind, data, deleted = deleted)

    @Test fun upcomingOrdersDuesOfLiveCarsAndDueTextDescribesThem() {
        val soon = LocalDate.now().plusDays(5).toString()
        val rows = listOf(
            row("c1", "car", "c1", """{"title":"پژو","mileage":14200}"""),
            row("c2", "car", "c2", """{"title":"گم‌شده"}""", deleted = true),
            row("s1", "service", "c1", """{"title":"روغن","nextKm":15000}"""),
            row("s2", "service", "c1", """{"title":"لنت","nextKm":14000}"""),
            row("i1", "insurance", "c1", """{"expiry":"$soon"}"""),
            row("s3", "service", "c2", """{"nextKm":1}"""),
            row("f1", "fuel", "c1", """{"nextKm":1}"""),
            row("s4", "service", "c1", """{"title":"بدون موعد"}"""),
        )
        val dues = upcoming(rows)
        // s2's nextKm 14000 is already under c1's 14200 mileage, i1 expires in five days and s1
        // has 800 km left; s3 belongs to the deleted c2, and neither f1 nor s4 yields a due.
        assertEquals(listOf("s2", "i1", "s1"), dues.map { it.record.id })
        assertEquals("پژو", dues[0].car)
        assertEquals("موعد کیلومتری رسیده", dueText(dues[0]))
        assertEquals("۵ روز تا موعد", dueText(dues[1]))
        assertEquals("۸۰۰ کیلومتر مانده", dueText(dues[2]))
        // A Due built by hand with -3 gets the past-due wording, the mirror of i1's five days
        // ahead.
        assertEquals("۳ روز از موعد گذشته", dueText(Due(rows[2], "", -3, null)))
    }
}
