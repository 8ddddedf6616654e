/*
 * Turns stored records into sorted service and insurance reminders tied to their car, and dueText
 * renders a Due's day and kilometre gaps as one display line.
 */
package ir.ellaro.car

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Items whose km gap is zero or below sort first at -999, then by days left, undated ones last;
 * e.g. km -20, then 2 days, then km 500 alone.
 */
fun upcoming(rows: List<Record>): List<Due> = rows
    .filter { it.kind == "car" && !it.deleted }
    .associateBy { it.id }
    .let { cars ->
        rows
            .filter { !it.deleted && it.kind in listOf("service", "insurance") }
            .mapNotNull { item ->
                val car = cars[item.vehicleId] ?: return@mapNotNull null
                // Any failure reading or parsing the date leaves days null instead of dropping the
                // item.
                val days =
                    runCatching {
                        ChronoUnit.DAYS.between(
                            LocalDate.now(),
                            LocalDate.parse(item.text(if (item.kind == "insurance") "expiry" else "nextDate")),
                        )
                    }.getOrNull()
                // Kilometres left is nextKm minus current mileage, null if either value is null.
                val km = item.number("nextKm")?.let { due -> car.number("mileage")?.let { due - it } }
                // Items with neither gap are dropped.
                if (days == null && km == null) null else Due(item, car.text("title"), days, km)
            }
    }.sortedWith(
        compareBy<Due> { if ((it.km ?: 9999.0) <= 0.0) -999L else it.days ?: 999999L }
            .thenBy { it.km ?: Double.MAX_VALUE }
    )

fun dueText(d: Due) = buildList {
    d.days?.let { add(if (it < 0) "${fa(-it)} روز از موعد گذشته" else "${fa(it)} روز تا موعد") }
    d.km?.let {
        add(if (it <= 0) "موعد کیلومتری رسیده" else "${fa(it.toLong())} کیلومتر مانده")
    }
}.joinToString(" • ")
