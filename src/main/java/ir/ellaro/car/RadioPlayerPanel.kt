/*
 * Lays out the now-playing card and formats playback times. The panel keeps a local slider cursor
 * and a scrubbing flag, and passes both to RadioPlayerControlsContent along with the callbacks.
 * The effect copies the playback position into the cursor whenever no drag is in progress.
 */
package ir.ellaro.car

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

// Now-playing card of the music screen: title, artist, then the seek bar and transport buttons.
@Composable
fun RadioPlayerPanel(title: String, artist: String, playing: Boolean, position: Long, duration: Long, shuffled: Boolean, repeatMode: Int, enabled: Boolean, onToggle: () -> Unit, onPrevious: () -> Unit, onNext: () -> Unit, onSeek: (Long) -> Unit, onShuffle: () -> Unit, onRepeat: () -> Unit, buffering: Boolean) {
    // Cursor position in milliseconds, stored as a float and kept across recompositions by
    // remember.
    val cursor = remember { mutableFloatStateOf(0f) }
    // Passed to the controls along with cursor; while it is true, the effect below leaves the
    // cursor alone.
    val scrubbing = remember { mutableStateOf(false) }
    // The thumb follows playback in ms except while the user drags it.
    LaunchedEffect(position, scrubbing.value) { if (!scrubbing.value) cursor.floatValue = position.toFloat() }
    Panel {
        Text(title, color = RoadInk, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A blank artist falls back to a fixed subtitle, so this line never renders empty.
        RadioSmall(artist.ifBlank { "قطعهٔ منتخب" })
        // An unknown duration (0) still gets a non-empty slider range; seeking stays disabled then.
        RadioPlayerControlsContent(duration.coerceAtLeast(1L), enabled, duration, onSeek, cursor, scrubbing, position, onShuffle, onPrevious, onToggle, onNext, onRepeat, shuffled, playing, buffering, repeatMode)
    }
}

/** Milliseconds as m:ss in Persian digits, e.g. 65_000 -> ۱:۰۵. */
internal fun trackTime(ms: Long): String {
    // Negative input clamps to zero and only whole seconds are kept. For example, 65_999 gives 65
    // seconds, which is 1 minute and 5 seconds.
    val s = ms.coerceAtLeast(0) / 1000
    return fa("${s / 60}:${(s % 60).toString().padStart(2, '0')}")
}
