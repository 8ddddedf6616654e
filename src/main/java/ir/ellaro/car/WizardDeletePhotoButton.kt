/*
 * Provides the "Delete photo" label text for a wizard button placed in a Row.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.WizardDeletePhotoButton() {
    Text("حذف عکس")
}
