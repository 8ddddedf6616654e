/*
 * Fetches the support entry for t's id and replaces current with the response.
 */
package ir.ellaro.car

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal suspend fun loadSupport(
    vm: CarViewModel,
    t: JSONObject,
    current: MutableState<JSONObject?>
) {
    current.value = vm.repo.api.call("/v1/support/${t.getString("id")}")
}
