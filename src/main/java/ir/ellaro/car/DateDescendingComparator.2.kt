package ir.ellaro.car

import kotlin.comparisons.compareValues

class DateDescendingComparator<T> : Comparator<Record> {
    /**
     * Arguments swapped so later "date" text sorts first, compared as text.
     */
    override fun compare(a: Record, b: Record) = compareValues(b.text("date"), a.text("date"))
}
