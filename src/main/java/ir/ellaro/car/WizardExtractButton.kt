/*
 * Provides the label "Extract information from speech" for a wizard button placed inside a Row.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.WizardExtractButton() {
    Text("استخراج اطلاعات از گفتار")
}
