/*
 * Shows the pair's second value as text, prefixed by a play marker when the pair's first value
 * equals currentId.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class MusicScreenTrackLabel(
    private val track: Pair<String, String>,
    private val currentId: String
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            (if (track.first == currentId) "▶ " else "") + track.second
        )
    }
}
