package ir.ellaro.car

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.RepeatOne
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class RadioPlayerRepeatIcon(private val repeat: Int) {
    /**
     * Only 1 gets the RepeatOne icon. 2 and any other value use Repeat, and any nonzero value gets
     * the active tint.
     */
    @Composable
    operator fun invoke() {
        // repeat: 0 = off, 1 = repeat one, 2 = repeat all
        Icon(
            if (repeat == 1) Icons.Rounded.RepeatOne else Icons.Rounded.Repeat,
            contentDescription = when (repeat) {
                1 -> "تکرار یک قطعه فعال"
                2 -> "تکرار همه فعال"
                else -> "فعال کردن تکرار"
            },
            tint = if (repeat != 0) Ignition else muted
        )
    }
}
