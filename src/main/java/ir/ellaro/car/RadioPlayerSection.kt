/*
 * Chooses what the player row of a lazy list shows: an empty panel when no track id is set,
 * otherwise the player panel filled from the shared session state, with each control wired to a
 * method reference on that state.
 */
package ir.ellaro.car

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.media3.session.MediaController

internal class RadioPlayerSection(
    private val currentId: String,
    private val player: MusicSessionState,
    private val playing: Boolean,
    private val controller: MediaController?,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Whitespace-only ids also count as no track.
        if (currentId.isBlank()) {
            Panel { }
        } else {
            // Only whether a controller exists is passed on, never the controller itself.
            RadioPlayerPanel(
                player.title,
                player.artist,
                playing,
                player.position,
                player.duration,
                player.shuffled,
                player.repeatMode,
                controller != null,
                player::toggle,
                player::previous,
                player::next,
                player::seek,
                player::shuffle,
                player::repeat,
                player.buffering,
            )
        }
    }
}
