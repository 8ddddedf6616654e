/*
 * Shows the support load error with a retry that reloads into the same loading, error and data
 * states.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import org.json.JSONObject

@Composable
internal fun ColumnScope.SupportError(
    vm: CarViewModel,
    data: MutableState<JSONObject?>,
    error: MutableState<String>,
    loading: MutableState<Boolean>
) {
    Text(error.value)
    TextButton(onClick = { vm.load(loading, error, data) }) { Text("تلاش دوباره") }
}
