/*
 * Lays out a list header row with a bold title chosen by the offline flag at the start and a track
 * count at the far end.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// List header: section title on one side, number of visible tracks on the other.
@Composable
internal fun LazyItemScope.MusicScreenRowHeader(
    visible: List<JSONObject>,
    offlineState: MutableState<Boolean>
) {
    // SpaceBetween pushes the title and the count to opposite ends, and Top alignment lines up
    // their tops despite the different text sizes.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // Reading the value here makes the title recompose whenever offlineState changes.
        val isOffline = offlineState.value
        Text(
            text = if (isOffline) "روی گوشی تو" else "انتخاب‌های مسیر",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        // The count is visible.size passed to fa with the unit text appended, so an empty list
        // still shows a label.
        RadioSmall(fa(visible.size) + " قطعه")
    }
}
