/*
 * Renders one tappable row per insurance category, each summarizing the matching policy taken from
 * rows. For each category it picks one policy and shows its formatted expiry or a placeholder. A
 * tap passes either that record or a new category-tagged one to onInsurance. Content is an
 * extension on ColumnScope, so it must be called inside a Column.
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
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.json.JSONObject

internal class InsuranceRowsContent(
    private val rows: List<Record>,
    private val onInsurance: (Record) -> Unit,
    private val space: String,
    private val car: Record,
) {
    @Composable
    fun ColumnScope.Content() {
        listOf("third" to "شخص ثالث", "body" to "بیمهٔ بدنه").forEachIndexed { index, item ->
            val (category, title) = item
            // Policy of this category with the latest expiry, if any
            val row = rows.filter { it.kind == "insurance" && it.text("category") == category }.maxByOrNull { it.text("expiry") }
            // With no existing policy, the tap passes a new Record built from space, car.id, kind
            // insurance and a JSON payload holding only the category, so the handler still learns
            // which category was tapped.
            Row(Modifier.fillMaxWidth().clickable { onInsurance(row ?: Record(space, "", car.id, "insurance", JSONObject().put("category", category).toString())) }.padding(vertical = 8.dp), Arrangement.spacedBy(12.dp), Alignment.CenterVertically) {
                // No row gives the add-policy label; a row whose displayed expiry comes back blank
                // gives the no-renewal-date label instead.
                Icon(Icons.Rounded.Shield, null, tint = accent); Column(Modifier.weight(1f)) { Text(title, fontWeight = FontWeight.Medium); Small(row?.let { PersianDate.display(it.text("expiry")) }?.ifBlank { "تاریخ تمدید ثبت نشده" } ?: "افزودن بیمه‌نامه") }
                Icon(if (row == null) Icons.Rounded.Add else Icons.AutoMirrored.Rounded.KeyboardArrowLeft, null, tint = accent)
            }
            // Draws the divider only after the first of the two rows, so it sits between them.
            if (index == 0) HorizontalDivider(color = paper)
        }
    }
}
