/*
 * Turns one record, or the purchase date when there is none, into what a timeline card shows:
 * colour, date text, labels, progress and counts. Every value is a getter that reads the record
 * again, so nothing is cached. The kind picks each branch. A null record counts as the purchase,
 * and unknown kinds fall to the defaults. statusText reads progress, so the two always agree.
 */
package ir.ellaro.car

import androidx.compose.ui.graphics.Color
import java.time.LocalDate

/**
 * One entry of the living passport: a record of the car, or its purchase date when [record] is
 * null. The timeline builds it from these four values only; everything the timeline card shows is
 * read from the record, so an edit to the record shows up without rebuilding anything else.
 */
data class VehicleEvent(val id: String, val title: String, val date: String?, val record: Record?) {
    /**
     * Used only to choose branches; a null record maps to the purchase.
     */
    private val kind get() = record?.kind ?: "purchase"

    /** The chip colour behind the white date text, one per kind. */
    val color: Color get() = when (kind) {
        "service" -> RoadOrange; "insurance" -> RoadBlue; "fuel" -> Cyan; "problem" -> navy; "trip" -> roadGreen; else -> RoadInk
    }

    /**
     * A date that PersianDate.display renders blank gets the placeholder, the same as a null date.
     */
    val dateText: String get() = date?.let(PersianDate::display)?.ifBlank { null } ?: "بدون تاریخ"

    val typeLabel: String get() = kindLabel(kind)

    /**
     * One Boolean per key of the record's checks object, and a value that is not a Boolean counts
     * as false through optBoolean. No record or no checks gives an empty list, which progress
     * reads as 0.
     */
    private val tripChecks get() = record?.json()?.optJSONObject("checks")?.let { checks -> checks.keys().asSequence().map(checks::optBoolean).toList() }.orEmpty()
    private val expiry get() = record?.text("expiry")?.let(::validEventDate)

    /**
     * 1 means settled: a trip with every check ticked, a problem with a resolution, an insurance
     * that has not expired, and anything that simply happened (service, fuel, purchase).
     */
    val progress: Float get() = when (kind) {
        "trip" -> if (tripChecks.isEmpty()) 0f else tripChecks.count { it }.toFloat() / tripChecks.size
        "problem" -> if (record?.text("resolution").isNullOrBlank()) 0f else 1f
        "insurance" -> if (expiry?.let { !LocalDate.parse(it).isBefore(LocalDate.now()) } == true) 1f else 0f
        else -> 1f
    }

    /**
     * An insurance that expires today reads as valid, because isBefore is false for the same day.
     * A missing or unusable expiry is shown apart from an expired one, although both have progress
     * 0.
     */
    val statusText: String get() = when (kind) {
        "trip" -> "${fa(tripChecks.count { it })} از ${fa(tripChecks.size)}"
        "problem" -> if (progress >= 1f) "بررسی شد" else "باز"
        "insurance" -> if (expiry == null) "بدون تاریخ انقضا" else if (progress >= 1f) "معتبر" else "منقضی"
        else -> "ثبت شد"
    }

    /**
     * Each kind shows its own field, or the note when that field is blank. Insurance joins company
     * and policy and skips blanks. Trip distance is cut to whole kilometres by toLong, so 12.9
     * shows as 12.
     */
    val subtitle: String get() = record?.let { r ->
        when (r.kind) {
            "service" -> r.text("garage")
            "fuel" -> r.number("liters")?.let { "${fa(it)} لیتر" }.orEmpty()
            "insurance" -> listOf(r.text("company"), r.text("policy")).filter(String::isNotBlank).joinToString(" · ")
            "problem" -> r.text("resolution")
            "trip" -> r.number("distanceKm")?.let { "${fa(it.toLong())} کیلومتر مسافت" }.orEmpty()
            else -> ""
        }.ifBlank { r.text("note") }
    } ?: "آغاز پروندهٔ خودرو"

    /** The cost when there is one, else the mileage of the record. */
    val value: String get() = record?.let { r ->
        r.number("cost")?.let(::money) ?: r.number("mileage")?.let { "${odometerText(it)} کیلومتر" }
    }.orEmpty()

    // The backing record is the event's document and an attached photo (invoice, policy) a second
    // one; the purchase date has none, so its card falls back to editing the car.
    val documentCount: Int get() = record?.let { if (it.text("photo").isBlank()) 1 else 2 } ?: 0
    /**
     * False only for the purchase, since a record always counts at least 1.
     */
    val hasDocuments: Boolean get() = documentCount > 0

    /** The lines written in the record's note. */
    val memoryCount: Int get() = record?.text("note")?.lines()?.count(String::isNotBlank) ?: 0
    val hasJournalMemories: Boolean get() = memoryCount > 0
}

/** The name of a record kind as the timeline and the dashboard rows show it; anything else is the purchase. */
internal fun kindLabel(kind: String) = when (kind) {
    "service" -> "سرویس"; "insurance" -> "بیمه"; "fuel" -> "سوخت‌گیری"; "problem" -> "مشکل"; "trip" -> "سفر"; else -> "خرید خودرو"
}
