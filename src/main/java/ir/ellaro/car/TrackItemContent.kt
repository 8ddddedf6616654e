/*
 * Draws one track row of a lazy list by index. It reads the track JSON from the visible list,
 * checks whether the same id is already stored locally and whether a download tagged for it is
 * still unfinished, then puts the shared row content in a rounded card. The card gets a tinted
 * background when the row is the current track. Every state holder is handed unchanged to
 * MusicRowContent along with these derived flags.
 */
package ir.ellaro.car

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.work.WorkInfo
import org.json.JSONObject

internal class TrackItemContent(
    private val visible: List<JSONObject>,
    private val currentId: String,
    private val local: MutableState<List<JSONObject>>,
    private val work: State<List<WorkInfo>>,
    private val player: MusicSessionState,
    private val context: Context,
    private val error: MutableState<String>,
    private val playing: Boolean,
    private val removal: MutableState<JSONObject?>,
    private val revision: MutableIntState,
    private val library: MusicLibrary,
    private val listName: MutableState<String>,
    private val adding: MutableState<JSONObject?>,
    private val selection: MutableState<String>,
    private val favorites: Set<String>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within visible, or this throws.
        val item = visible[index]
        // getString throws if a track object has no "id", here and in the local scan below.
        val id = item.getString("id")
        // This is a linear scan of local for every row that is drawn.
        val downloaded = local.value.any { it.getString("id") == id }
        // Unfinished download work tagged for this track, if any
        val download = work.value.firstOrNull { w -> w.tags.contains("track:$id") && !w.state.isFinished }
        // The three listed states are exactly the unfinished ones kept above, so busy is true only
        // when a download was found; a null download gives false.
        val busy = download?.state in listOf(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED)
        Surface(shape = RoundedCornerShape(19.dp), color = if (id == currentId) Color(0xFFFFEEE7) else Color.White, border = BorderStroke(1.dp, line)) {
            // The trailing () invokes the value that MusicRowContent(...) returns.
            MusicRowContent(busy, download, id, currentId, player, visible, item, downloaded, context, error, playing, removal, revision, library, listName, adding, selection, favorites)()
        }
    }
}
