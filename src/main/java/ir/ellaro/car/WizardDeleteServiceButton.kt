/*
 * Provides the "Delete this service" label for a wizard button; the click action is supplied by
 * the caller.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.WizardDeleteServiceButton() {
    // The theme's error color marks this action as destructive, unlike the other labels here.
    Text(
        "حذف این سرویس",
        color = MaterialTheme.colorScheme.error
    )
}
