package ir.ellaro.car

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MusicScreenButtonLabel(private val editingList: MutableState<String?>) {
    // Label depends on whether an existing list is being edited
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Any non-null value selects the first label; only null selects the second.
        Text(if (editingList.value != null) "ذخیره" else "ساخت فهرست با این آهنگ")
    }
}
