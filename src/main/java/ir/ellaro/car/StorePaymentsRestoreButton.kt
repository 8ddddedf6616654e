/*
 * Provides the label for a button that restores an earlier purchase; the store's name from
 * storeTitle() is inserted into the text.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.StorePaymentsRestoreButton() {
    Text("بازیابی خرید قبلی از ${storeTitle()}")
}
