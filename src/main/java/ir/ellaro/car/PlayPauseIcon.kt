/*
 * Shows play only when the radio is neither playing nor buffering, and pause otherwise, with a
 * matching content description, tinted ink.
 */
package ir.ellaro.car

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable internal fun PlayPauseIcon(player: MusicSessionState) {
    Icon(
        if (!player.playing && !player.buffering) Icons.Rounded.PlayArrow else Icons.Rounded.Pause,
        if (!player.playing && !player.buffering) "ادامهٔ رادیو" else "مکث رادیو",
        tint = ink
    )
}
