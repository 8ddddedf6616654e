/*
 * Provides the label "Smart invoice reading" as the content of a wizard button inside a Row.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.WizardReadInvoiceButton() {
    Text("خواندن هوشمند فاکتور")
}
