/*
 * Deletes a track's audio and metadata files on the IO dispatcher while holding MusicFiles.lock,
 * then reloads local from MusicFiles.tracks and sets removal to null.
 */
package ir.ellaro.car

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MusicScreenRemoveTrack(
    private val currentId: String,
    private val track: JSONObject,
    private val player: MusicSessionState,
    private val context: Context,
    private val local: MutableState<List<JSONObject>>,
    private val removal: MutableState<JSONObject?>
) {
    suspend fun run() {
        // Playback stops only when the removed track's id equals currentId, and this happens
        // before any file is deleted.
        if (currentId == track.getString("id")) player.stop()
        MusicFiles.lock.withLock {
            withContext(Dispatchers.IO) {
                MusicFiles.audio(context, track.getString("id")).delete()
                MusicFiles.meta(context, track.getString("id")).delete()
            }
        }
        local.value = MusicFiles.tracks(context)
        removal.value = null
    }
}
