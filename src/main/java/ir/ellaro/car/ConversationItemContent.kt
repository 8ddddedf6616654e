/*
 * Renders one entry of a lazy conversation list. It takes the entry at index as a JSONObject and
 * reads its "id". It wraps the entry in a Panel, tinted when that id equals current, and passes
 * the callbacks and shared states unchanged to ConversationItemPanel.
 */
package ir.ellaro.car

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import org.json.JSONObject

@Composable
internal fun LazyItemScope.ConversationItemContent(
    items: List<Any?>,
    current: String?,
    busy: Boolean,
    onChanged: () -> Unit,
    onError: (String) -> Unit,
    library: ConversationLibrary,
    onOpen: (String) -> Unit,
    onClose: () -> Unit,
    archivedState: MutableState<Boolean>,
    revisionState: MutableIntState,
    titleState: MutableState<String>,
    renameState: MutableState<JSONObject?>,
    deletingState: MutableState<JSONObject?>,
    index: Int,
) {
        // The cast throws if the entry is not a JSONObject, and index must lie within items.
        val item = items[index] as JSONObject
        // getString throws a JSONException when "id" is missing, so every entry needs one.
        val id = item.getString("id")
        // The open conversation is highlighted
        Panel(if (id == current) Color(0xFFFFF0E8) else Color.White) {
            ConversationItemPanel(
                busy,
                onChanged,
                onError,
                library,
                id,
                onOpen,
                onClose,
                item,
                archivedState,
                revisionState,
                titleState,
                renameState,
                deletingState,
            )
        }
}
