/*
 * Reloads the ticket named by t's "id" and replaces the shared current state with the API
 * response.
 */
package ir.ellaro.car

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class SupportRefresh(
    private val vm: CarViewModel,
    private val t: JSONObject,
    private val current: MutableState<JSONObject?>
) : suspend () -> Unit {
    override suspend fun invoke() {
        current.value = vm.repo.api.call("/v1/support/${t.getString("id")}")
    }
}
