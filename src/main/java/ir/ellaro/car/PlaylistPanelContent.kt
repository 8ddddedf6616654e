/*
 * Fills a column with the details and actions of the playlist whose id is in selection: its name
 * as a heading, a line of counts, and rename and delete buttons. It only reads playlists, library,
 * visible and selection. Clicks write to the shared listName, editingList and deleteList holders.
 * It does not change the playlists itself.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import org.json.JSONObject

internal class PlaylistPanelContent(
    private val playlists: List<JSONObject>,
    private val library: MusicLibrary,
    private val visible: List<JSONObject>,
    private val selection: MutableState<String>,
    private val listName: MutableState<String>,
    private val editingList: MutableState<String?>,
    private val deleteList: MutableState<Boolean>,
) {

    @Composable
    operator fun ColumnScope.invoke() {
        // No playlist matches when selection is blank or holds an unknown id. In that case
        // selected is null and the heading shows an empty string.
        val selected = playlists.firstOrNull { it.getString("id") == selection.value }
        Heading(selected?.optString("name").orEmpty())
        // The two numbers come from different sources: the count of ids that library holds for the
        // current selection, and the size of the visible list passed in. They can differ.
        Small(
            "${fa(library.ids(selection.value).size)} \u0642\u0637\u0639\u0647\u0654 \u0630\u062e\u06cc\u0631\u0647\u200c\u0634\u062f\u0647 \u00b7 ${fa(visible.size)} \u0642\u0637\u0639\u0647 \u062f\u0631 \u0627\u06cc\u0646 \u0646\u0645\u0627 \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0627\u0633\u062a. \u0622\u0647\u0646\u06af \u062d\u0630\u0641\u200c\u0634\u062f\u0647 \u0627\u0632 \u06a9\u062a\u0627\u0628\u062e\u0627\u0646\u0647 \u06cc\u0627 \u0641\u06cc\u0644\u062a\u0631\u0634\u062f\u0647 \u0646\u0645\u0627\u06cc\u0634 \u062f\u0627\u062f\u0647 \u0646\u0645\u06cc\u200c\u0634\u0648\u062f."
        )
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The lookup runs again when the button is clicked, so it uses the selection at that
            // moment. listName is prefilled with the current name, or empty if no match. The id
            // goes into editingList.
            TextButton(onClick = {
                listName.value = playlists.firstOrNull { it.getString("id") == selection.value }?.optString("name").orEmpty()
                editingList.value = selection.value
            }) {
                renameListLabel()
            }
            // This only raises the deleteList flag. Whatever reads that flag carries out the
            // deletion.
            TextButton(onClick = { deleteList.value = true }) {
                deleteLabel()
            }
        }
    }
}
