package ir.ellaro.car

import kotlin.comparisons.compareValues

// Orders records newest date first.
internal class DescendingByDate<T> : Comparator<Record> {
    /**
     * Comparing b against a reverses ascending order, so later dates sort first.
     */
    override fun compare(a: Record, b: Record): Int = compareValues(b.text("date"), a.text("date"))
}
