package ir.ellaro.car

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import org.json.JSONObject

/**
 * Lazy-list row content. Every item must be a JSONObject with a string "id".
 */
internal class ConversationItemContent(
    private val items: List<Any?>,
    private val current: String,
    private val busy: Boolean,
    private val onChanged: () -> Unit,
    private val onError: (String) -> Unit,
    private val library: ConversationLibrary,
    private val onOpen: (String) -> Unit,
    private val onClose: () -> Unit,
    private val archivedState: MutableState<Boolean>,
    private val revisionState: MutableIntState,
    private val titleState: MutableState<String>,
    private val renameState: MutableState<JSONObject?>,
    private val deletingState: MutableState<JSONObject?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun LazyItemScope.invoke(index: Int) {
        // A null or non-JSONObject item makes this cast throw.
        val item = items[index] as JSONObject
        // getString throws a JSONException when "id" is missing.
        val id = item.getString("id")
        // The open conversation is highlighted
        Panel(if (id == current) Color(0xFFFFF0E8) else Color.White) {
            // Every row receives the same shared state holders.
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
            )()
        }
    }
}
