/*
 * Adds a single optional purchase-date input that stores its value under "purchaseDate" in fields,
 * using the view model's formRawDates.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.LegacyRecordFormPurchaseDateField(fields: MutableMap<String, String>, vm: CarViewModel) {
    DateInput("تاریخ خرید (اختیاری)", fields, "purchaseDate", vm.formRawDates)
}
