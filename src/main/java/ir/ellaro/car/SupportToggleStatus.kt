package ir.ellaro.car

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class SupportToggleStatus(
    private val t: JSONObject,
    private val vm: CarViewModel,
    private val current: MutableState<JSONObject?>
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Any status other than "closed", including a missing one, toggles to "closed".
        // The loaded ticket is read first: t may be the list's copy, stale after an earlier toggle.
        val next = if ((current.value ?: t).optString("status") == "closed") "open" else "closed"
        vm.repo.api.call("/v1/support/${t.getString("id")}", "PATCH", JSONObject().put("status", next))
        // Reloads the ticket after the PATCH instead of using the PATCH response.
        current.value = vm.repo.api.call("/v1/support/${t.getString("id")}")
    }
}
