/*
 * Draws the player's play/pause icon at 34dp from two flags.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class RadioPlayerPlayPauseIcon(
    private val playing: Boolean,
    private val buffering: Boolean
) {
    @Composable
    operator fun invoke() {
        // Buffering counts as playing, so the pause icon and its description show while buffering;
        // play shows only when both flags are false.
        Icon(
            if (playing || buffering) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
            if (playing || buffering) "مکث" else "پخش",
            modifier = Modifier.size(34.dp)
        )
    }
}
