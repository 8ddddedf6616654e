/*
 * Stores each prepared record through the DAO, one put per record, in list order.
 */
package ir.ellaro.car

internal suspend fun CarViewModel.insertCarRecords(prepared: List<Record>) {
prepared.forEach { repo.dao.put(it) }
}
