/*
 * Provides the label "Back to service information" for the wizard's back button; the caller
 * supplies the click handling.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.WizardBackButton() {
    Text("بازگشت به اطلاعات سرویس")
}
