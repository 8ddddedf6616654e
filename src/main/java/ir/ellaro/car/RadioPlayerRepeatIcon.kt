/*
 * Draws the repeat button's icon from a Media3 Player repeat-mode value.
 */
package ir.ellaro.car

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.RepeatOne
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.media3.common.Player

/**
 * Only REPEAT_MODE_ONE gets the RepeatOne icon, and every other value gets plain Repeat. Any value
 * other than REPEAT_MODE_OFF takes the Ignition tint. For REPEAT_MODE_OFF and any other unmatched
 * value, the description names the enabling action.
 */
internal class RadioPlayerRepeatIcon(private val repeat: Int) {
    @Composable
    operator fun invoke() {
        // repeat: 0 = off, 1 = repeat one, 2 = repeat all
        Icon(
            if (repeat == Player.REPEAT_MODE_ONE) Icons.Rounded.RepeatOne else Icons.Rounded.Repeat,
            contentDescription = when (repeat) {
                Player.REPEAT_MODE_ONE -> "تکرار یک قطعه فعال"
                Player.REPEAT_MODE_ALL -> "تکرار همه فعال"
                else -> "فعال کردن تکرار"
            },
            tint = if (repeat != Player.REPEAT_MODE_OFF) Ignition else muted
        )
    }
}
