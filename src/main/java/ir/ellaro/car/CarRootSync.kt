/*
 * Only triggers a quiet sync through the view model.
 */
package ir.ellaro.car

internal suspend fun carRootSync(vm: CarViewModel) {
    vm.syncQuiet()
}
