/*
 * Erases the record through the repository, clears the pending deletion, returns to the home
 * route, then syncs quietly.
 */
package ir.ellaro.car

import androidx.compose.runtime.MutableState

internal suspend fun carRootDelete(
    vm: CarViewModel,
    r: Record,
    deleting: MutableState<Record?>,
    route: MutableState<String>
) {
    vm.repo.erase(r)
    setDeleting(deleting, null)
    setRoute(route, "home")
    vm.syncQuiet()
}
