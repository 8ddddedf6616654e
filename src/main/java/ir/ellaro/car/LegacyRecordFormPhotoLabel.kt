/*
 * Fills a Row with an add-photo icon and a label chosen by record kind, with no spacer between
 * them.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.LegacyRecordFormPhotoLabel(kind: String) {
    Icon(Icons.Rounded.AddPhotoAlternate, null)
    // Only exactly "car" picks the car-photo text; any other kind shows the invoice/document text.
    Text(if (kind == "car") "انتخاب عکس ماشین من" else "افزودن عکس فاکتور / مدرک")
}
