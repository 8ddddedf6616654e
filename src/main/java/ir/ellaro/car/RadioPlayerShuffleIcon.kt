package ir.ellaro.car

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class RadioPlayerShuffleIcon(private val shuffled: Boolean) {
    @Composable
    operator fun invoke() {
        // When shuffled, the icon takes the Ignition tint and its description switches to the off
        // action.
        Icon(
            Icons.Rounded.Shuffle,
            contentDescription = if (shuffled) "خاموش کردن پخش تصادفی" else "پخش تصادفی",
            tint = if (shuffled) Ignition else muted
        )
    }
}
