/*
 * Returns the track list from MusicFiles.tracks for the held context.
 */
package ir.ellaro.car

import android.content.Context
import org.json.JSONObject

class MusicTracksLoader(private val context: Context) {
    suspend fun load(): List<JSONObject> = MusicFiles.tracks(context)
}
