/*
 * Turns the playlist panel into a lazy-list item by wrapping PlaylistPanelContent in a Panel. The
 * same seven values are passed on unchanged, so both classes share the caller's state holders.
 */
package ir.ellaro.car

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class PlaylistPanelItem(
    private val playlists: List<JSONObject>,
    private val library: MusicLibrary,
    private val visible: List<JSONObject>,
    private val selection: MutableState<String>,
    private val listName: MutableState<String>,
    private val editingList: MutableState<String?>,
    private val deleteList: MutableState<Boolean>,
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        Panel {
            // A new PlaylistPanelContent is built on every recomposition. apply { invoke() } calls
            // its ColumnScope extension with the receiver of the Panel content lambda.
            PlaylistPanelContent(
                playlists = playlists,
                library = library,
                visible = visible,
                selection = selection,
                listName = listName,
                editingList = editingList,
                deleteList = deleteList,
            ).apply { invoke() }
        }
    }
}
