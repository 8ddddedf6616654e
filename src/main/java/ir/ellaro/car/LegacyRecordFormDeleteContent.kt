/*
 * Draws the inside of a delete button: an outline trash icon with no content description, then a
 * label in the theme's error color.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.LegacyRecordFormDeleteContent(kind: String) {
            Icon(Icons.Rounded.DeleteOutline, null)
            // Only the exact string "car" picks the label for the car and its records; any other
            // kind gets the single-record label.
            Text(if (kind == "car") "حذف خودرو و سوابقش" else "حذف این رکورد", color = MaterialTheme.colorScheme.error)
        }
