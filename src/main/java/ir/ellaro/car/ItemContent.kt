package ir.ellaro.car

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Renders one history row; tapping it passes the record to onEdit.
internal class ItemContent(
    private val items: List<Record>,
    private val onEdit: (Record) -> Unit,
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must fall within items; the list is read at composition time.
        val item = items[index]
        // The captured item makes each row's tap edit its own record.
        RoadTimelineRecord(item, { onEdit(item) })
    }
}
