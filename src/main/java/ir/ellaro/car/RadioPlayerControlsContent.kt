/*
 * Draws a seek slider, position and duration labels and five transport buttons, reporting taps
 * through the caller's callbacks. Drag state is hoisted: cursor and scrubbing belong to the
 * caller, the slider writes them while dragging and reports one onSeek on release. The enabled
 * flag disables every control, and the slider additionally needs a positive duration.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.RepeatOne
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Seek bar, elapsed/total time labels and the transport buttons of the radio player.
@Composable
internal fun RadioPlayerControlsContent(end: Long, enabled: Boolean, duration: Long, onSeek: ((Long) -> Unit), cursor: MutableFloatState, scrubbing: MutableState<Boolean>, position: Long, onShuffle: (() -> Unit), onPrevious: (() -> Unit), onToggle: (() -> Unit), onNext: (() -> Unit), onRepeat: (() -> Unit), shuffled: Boolean, playing: Boolean, buffering: Boolean, repeat: Int) {
    // Clamped so a cursor outside 0..end cannot leave the slider's range; a cursor of 9000 with
    // end 5000 draws the thumb at 5000.
    val thumb = cursor.floatValue.coerceIn(0f, end.toFloat())
    // Seek is sent before scrubbing is cleared, so the left label keeps showing the dragged value
    // until the seek request has been made.
    Slider(
        value = thumb,
        onValueChange = {
            scrubbing.value = true
            cursor.floatValue = it
        },
        enabled = enabled && duration > 0L,
        valueRange = 0f..end.toFloat(),
        onValueChangeFinished = {
            onSeek(cursor.floatValue.toLong())
            scrubbing.value = false
        },
        colors = SliderDefaults.colors(thumbColor = Ignition, activeTrackColor = Ignition, inactiveTrackColor = line)
    )
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        // While dragging, the label follows the cursor instead of the reported position, so the
        // time tracks the thumb.
        Text(trackTime(if (scrubbing.value) cursor.floatValue.toLong() else position), color = muted, fontSize = 10.sp)
        Text(trackTime(duration), color = muted, fontSize = 10.sp)
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onShuffle, enabled = enabled) {
            RadioPlayerShuffleIcon(shuffled)()
        }
        IconButton(onClick = onPrevious, enabled = enabled) {
            Icon(Icons.Rounded.SkipPrevious, contentDescription = null)
        }
        // Positional colours are container, content, disabled container and disabled content.
        FilledIconButton(
            onClick = onToggle,
            modifier = Modifier.size(62.dp),
            enabled = enabled,
            colors = IconButtonDefaults.filledIconButtonColors(Ignition, ink, Color(0xFFE7EBF2), muted)
        ) {
            // A spinner replaces the icon while buffering, so the icon call below only ever
            // receives false for buffering.
            if (buffering) {
                CircularProgressIndicator()
            } else {
                RadioPlayerPlayPauseIcon(playing, buffering)()
            }
        }
        IconButton(onClick = onNext, enabled = enabled) {
            NextTrackIcon()
        }
        IconButton(onClick = onRepeat, enabled = enabled) {
            // The Int repeat mode is passed unchanged to RadioPlayerRepeatIcon, whose result is
            // invoked to draw.
            RadioPlayerRepeatIcon(repeat)()
        }
    }
}
