/*
 * Renders a white rounded card as a lazy-list item, with an icon, a heading and a smaller hint.
 * Both texts are chosen from four caller-owned MutableState flags. Reading their values during
 * composition subscribes the card to them, so it recomposes whenever the query, selection,
 * favorites flag or offline flag changes.
 */
package ir.ellaro.car

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Card shown when the track list is empty; the message depends on the active filter.
@Composable
internal fun LazyItemScope.MusicScreenEmptyState(
    query: MutableState<String>,
    selection: MutableState<String>,
    favoritesOnly: MutableState<Boolean>,
    offline: MutableState<Boolean>
) {
    // Clip comes before background so the white fill follows the 22dp rounded corners, and padding
    // after both keeps the content inside that fill.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(Color.White)
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Icon(
            imageVector = Icons.Rounded.LibraryMusic,
            contentDescription = null,
            tint = RoadOrange,
            modifier = Modifier.size(26.dp)
        )
        Heading(
            when {
                query.value.isNotBlank() -> "نتیجه‌ای پیدا نشد"
                selection.value.isNotBlank() -> "فهرستت را بساز"
                favoritesOnly.value -> "آهنگ‌های محبوبت را نشان کن"
                offline.value -> "هنوز دانلودی نداری"
                else -> "این مسیر هنوز موسیقی ندارد"
            }
        )
        RadioSmall(
            if (selection.value.isBlank() && !favoritesOnly.value) {
                if (offline.value) {
                    "از کتابخانه، قطعهٔ دلخواهت را دانلود کن تا بدون اینترنت همراهت باشد."
                } else {
                    "بعداً دوباره سر بزن؛ دانلودهای قبلی را از «دانلودهای من» پخش کن."
                }
            } else {
                "از کنار هر آهنگ، نشان یا افزودن به فهرست را بزن. در نمای دانلودها فقط فایل‌های روی گوشی نمایش داده می‌شوند."
            }
        )
    }
}
