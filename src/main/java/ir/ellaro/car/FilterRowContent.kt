/*
 * Draws one lazy-list item as a horizontally scrolling row of filter chips: a favorites toggle, an
 * "all" chip, one chip per playlist, and a button for a new list. The class keeps no state of its
 * own. Each click writes into MutableState holders passed in by the caller, so composables that
 * read those holders recompose with the new filter.
 */
package ir.ellaro.car

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class FilterRowContent(
    private val favoritesOnly: MutableState<Boolean>,
    private val selection: MutableState<String>,
    private val playlists: List<JSONObject>,
    private val listName: MutableState<String>,
    private val editingList: MutableState<String?>,
    private val favorites: Set<String>,
    private val folder: MutableState<String>,
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The favorites chip only flips favoritesOnly and leaves selection alone, so it can be
            // combined with the "all" chip or any playlist chip.
            StudioMusicFilter(favoritesOnly.value, { favoritesOnly.value = !favoritesOnly.value }) {
                favoritesFilterLabel(favorites)
            }
            // A blank selection counts as "all". Clicking it clears selection but leaves
            // favoritesOnly and folder as they are.
            StudioMusicFilter(selection.value.isBlank(), { selection.value = "" }) {
                allFilterLabel()
            }
            // Each chip compares its playlist "id" with selection. Choosing one also clears
            // folder. getString throws a JSONException if a playlist has no "id".
            playlists.forEach { playlist ->
                StudioMusicFilter(
                    selected = selection.value == playlist.getString("id"),
                    onSelect = {
                        selection.value = playlist.getString("id")
                        folder.value = ""
                    },
                ) {
                    playlistFilterLabel(playlist)
                }
            }
            // editingList is set to an empty string rather than null. The rename button in
            // PlaylistPanelContent stores a playlist id there instead.
            TextButton(onClick = { listName.value = ""; editingList.value = "" }) {
                newListLabel()
            }
        }
    }
}
