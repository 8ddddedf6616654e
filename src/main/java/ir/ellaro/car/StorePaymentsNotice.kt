/*
 * Shows a heading saying the store connection is unavailable, then smaller text asking the user to
 * install the app from the store.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
fun ColumnScope.StorePaymentsNotice() {
    Heading("اتصال به فروشگاه در دسترس نیست")
    // The store's name comes from storeTitle() and is inserted into the sentence, so the message
    // names that store.
    Small("برنامه را از ${storeTitle()} نصب کنید.")
}
