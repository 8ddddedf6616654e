/*
 * Supplies the Persian label "Not now; keep the service saved" as the content of a button inside a
 * Row.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.ServiceNextStepButton() {
    Text("فعلاً نه؛ سرویس محفوظ بماند")
}
