package ir.ellaro.car

import java.util.Comparator

// رکوردها را بر اساس تاریخ مرتب می‌کند، جدیدترین اول.
class DateDescendingComparator<T> : Comparator<Record> {
    /**
     * Passing b before a gives newest first; dates compare as text.
     */
    override fun compare(a: Record, b: Record): Int =
        compareValues(b.text("date"), a.text("date"))
}
