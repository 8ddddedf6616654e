/*
 * Records which conversation the user chose to delete by storing its JSON in the shared deleting
 * state.
 */
package ir.ellaro.car

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class StartDelete(
    private val conversation: JSONObject,
    private val deleting: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        deleting.value = conversation
    }
}
