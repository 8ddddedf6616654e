/*
 * Fills a button's Row with a sparkle icon, an 8 dp gap and a label that tracks the view model's
 * busy flag.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.LegacyRecordFormAiLabel(vm: CarViewModel) {
    Icon(Icons.Rounded.AutoAwesome, null)
    Spacer(Modifier.width(8.dp))
    // vm.busy is read on each recomposition, so the label switches to the in-progress image text
    // while busy.
    Text(if (vm.busy) "در حال ساخت تصویر…" else "ساخت و پیش‌نمایش تصویر")
}
