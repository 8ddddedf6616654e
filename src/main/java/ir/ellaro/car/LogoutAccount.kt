/*
 * Signs out through the repository, then clears the pending logout flag.
 */
package ir.ellaro.car

import androidx.compose.runtime.MutableState

internal suspend fun logoutAccount(
    vm: CarViewModel,
    logout: MutableState<Boolean>,
) {
    vm.repo.logout()
    logout.value = false
}
