/*
 * Resolves a record through the repository, passing false, with no sync.
 */
package ir.ellaro.car

internal suspend fun resolveRecord(vm: CarViewModel, record: Record) {
    vm.repo.resolve(record, false)
}
