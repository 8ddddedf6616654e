/*
 * Lays out one conversation as a title button, a line giving the last update time and message
 * count, and a row of edit, archive and delete icon buttons. Each click handler is an object built
 * from this conversation or its id, together with the library, the callbacks and the mutable
 * states shared with the list. All four buttons are disabled while busy is true.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import org.json.JSONObject

@Composable
internal fun ColumnScope.ConversationItemPanel(
    busy: Boolean,
    onChanged: () -> Unit,
    onError: (String) -> Unit,
    library: ConversationLibrary,
    id: String,
    onOpen: (String) -> Unit,
    onClose: () -> Unit,
    conversation: JSONObject,
    archivedState: MutableState<Boolean>,
    revisionState: MutableIntState,
    titleState: MutableState<String>,
    renameState: MutableState<JSONObject?>,
    deletingState: MutableState<JSONObject?>,
) {
        // The open handler gets the id plus onClose, archivedState, library, onChanged,
        // revisionState and onError.
        TextButton(
            enabled = !busy,
            onClick = OpenConversation(onOpen, id, onClose, archivedState, library, onChanged, revisionState, onError),
            content = { ConversationTitleText(conversation) },
        )
        // optLong yields 0 when "updated" is missing, and the instant is shown in the device's
        // zone. A missing "messages" array makes optJSONArray return null, so the count falls back
        // to 0. "HH:mm" gives 24-hour time, such as 14:05.
        val time = java.time.Instant.ofEpochMilli(conversation.optLong("updated"))
            .atZone(java.time.ZoneId.systemDefault())
        // Last update date and time, then the message count, all in Persian digits
        Small(
            fa(
                PersianDate.display(time.toLocalDate().toString()) + " · " +
                    time.format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"))
            ) +
                " · " + fa(conversation.optJSONArray("messages")?.length() ?: 0) + " پیام",
        )
        Row {
            IconButton(
                enabled = !busy,
                onClick = StartRename(conversation, titleState, renameState),
                content = { Icon(Icons.Rounded.Edit, "تغییر نام") },
            )
            // The archive toggle and ArchiveIcon are both given archivedState.
            IconButton(
                enabled = !busy,
                onClick = ToggleArchiveAndChange(library, id, archivedState, onChanged, revisionState, onError),
                content = { ArchiveIcon(archivedState) },
            )
            IconButton(
                enabled = !busy,
                onClick = StartDelete(conversation, deletingState),
                content = { Icon(Icons.Rounded.Delete, "حذف گفتگو") },
            )
        }
}
