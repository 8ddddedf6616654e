/*
 * A lazy list item that renders a Primary button whose click calls onAdd.
 */
package ir.ellaro.car

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.CarHistoryAddItem(onAdd: () -> Unit) {
Primary("ثبت سرویس", onClick = onAdd)
}
