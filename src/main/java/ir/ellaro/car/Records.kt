/*
 * Storage contract for records grouped by space: a live Flow per space, plus suspend lookups, put
 * and remove.
 */
package ir.ellaro.car

import kotlinx.coroutines.flow.Flow

interface Records {
    fun watch(space: String): Flow<List<Record>>
    suspend fun all(space: String): List<Record>
    suspend fun get(space: String, id: String): Record?
    suspend fun put(record: Record)
    suspend fun remove(space: String, id: String)
}
