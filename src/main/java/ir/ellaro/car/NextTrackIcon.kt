/*
 * Stores one composable lambda that captures nothing, so every caller reuses the same rounded skip
 * icon instance.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Next-track icon of the player controls.
internal val NextTrackIcon: @Composable () -> Unit =
    @Composable
    {
        // The explicit size and tint override the Icon defaults, and screen readers announce
        // contentDescription.
        Icon(Icons.Rounded.SkipNext, contentDescription = "\u0622\u0647\u0646\u06af \u0628\u0639\u062f\u06cc", modifier = Modifier.size(31.dp), tint = RoadInk)
    }
