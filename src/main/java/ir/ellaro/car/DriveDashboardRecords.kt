/*
 * Shows the given records as tappable rows inside an existing column, or a placeholder heading and
 * hint when the list is empty. Each row picks an icon from the record's kind and shows a title, a
 * formatted date and an optional cost, with dividers between rows. Every row sends the same
 * "history" route to onRoute, whatever record it shows.
 */
package ir.ellaro.car

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Build
import androidx.compose.material.icons.rounded.LocalGasStation
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Lists the latest records inside the dashboard panel; tapping a row opens the history route.
@Composable
internal fun ColumnScope.DriveDashboardRecords(
    latest: List<Record>,
    onRoute: (String) -> Unit,
) {
    // With an empty list the loop below draws nothing, so no early return is needed after the
    // placeholder.
    if (latest.isEmpty()) {
        Heading("هنوز سابقه‌ای ثبت نشده")
        Small("بعد از اولین ثبت، مسیر نگهداری خودرو را اینجا می‌بینی.")
    }
    latest.forEachIndexed { index, record ->
        val onClick = remember(onRoute) { { onRoute("history") } }
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // "fuel" and "insurance" get their own icons, and any other kind falls back to the
            // build icon.
            SoftIcon(
                when (record.kind) {
                    "fuel" -> Icons.Rounded.LocalGasStation
                    "insurance" -> Icons.Rounded.Shield
                    else -> Icons.Rounded.Build
                }
            )
            // The weight gives the text the leftover width, which keeps the cost at the row's end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                // A blank title falls back to a fixed label.
                Text(record.text("title").ifBlank { "ثبت سابقه" }, fontWeight = FontWeight.Medium)
                Small(PersianDate.display(record.text("date")))
            }
            // The cost is drawn only when number("cost") is non-null.
            record.number("cost")?.let {
                Text(money(it), color = accent, style = MaterialTheme.typography.labelSmall)
            }
        }
        // The divider goes only between rows: with three records, indexes 0 and 1 get one and
        // index 2 (lastIndex) does not.
        if (index < latest.lastIndex) HorizontalDivider(color = paper)
    }
}
