/*
 * Draws a playlist button's content as a queue-music icon followed by the playlist's name, read
 * from the playlist's JSON object.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.QueueMusic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class MusicScreenOutlinedButtonContent(private val playlist: JSONObject) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Icon(imageVector = Icons.Rounded.QueueMusic, contentDescription = null)
        // getString throws a JSONException if the playlist object has no "name" key.
        Text(text = playlist.getString("name"))
    }
}
