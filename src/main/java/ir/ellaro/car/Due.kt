/*
 * Pairs a Record with a car string and optional day and distance values.
 */
package ir.ellaro.car

data class Due(val record: Record, val car: String, val days: Long?, val km: Double?)
