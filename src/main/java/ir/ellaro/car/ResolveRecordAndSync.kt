/*
 * Resolves a record passing true, then runs the quiet sync afterward.
 */
package ir.ellaro.car

internal suspend fun resolveRecordAndSync(vm: CarViewModel, record: Record) {
    vm.repo.resolve(record, true)
    vm.syncQuiet()
}
