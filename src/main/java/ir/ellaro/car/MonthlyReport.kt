/*
 * Groups one month's records for a report; total sums each cost entry's "cost", counting missing
 * values as zero.
 */
package ir.ellaro.car

internal data class MonthlyReport(
    val month: ReportMonth,
    val entries: List<Record>,
    val costs: List<Record>,
    val undated: Int,
    val missingCost: Int
) {
    val total: Double get() = costs.sumOf { it.number("cost") ?: 0.0 }
    fun count(kind: String) = entries.count { it.kind == kind }
}
