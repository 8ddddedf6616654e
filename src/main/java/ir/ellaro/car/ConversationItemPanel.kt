package ir.ellaro.car

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import org.json.JSONObject

/**
 * Content for one conversation row. Every button is disabled while busy, so no action starts while
 * another is in progress.
 */
internal class ConversationItemPanel(
    private val busy: Boolean,
    private val onChanged: () -> Unit,
    private val onError: (String) -> Unit,
    private val library: ConversationLibrary,
    private val id: String,
    private val onOpen: (String) -> Unit,
    private val onClose: () -> Unit,
    private val t: JSONObject,
    private val archivedState: MutableState<Boolean>,
    private val revisionState: MutableIntState,
    private val titleState: MutableState<String>,
    private val renameState: MutableState<JSONObject?>,
    private val deletingState: MutableState<JSONObject?>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun ColumnScope.invoke() {
        TextButton(
            enabled = !busy,
            onClick = ConversationClick(onOpen, id, onClose, archivedState, library, onChanged, revisionState, onError),
            content = { ConversationButtonContent(t) },
        )
        // optLong gives 0 when "updated" is missing, so such a row shows the epoch instant in the
        // device's time zone.
        val time = java.time.Instant.ofEpochMilli(t.optLong("updated"))
            .atZone(java.time.ZoneId.systemDefault())
        // Last update date and time, then the message count, all in Persian digits
        Small(
            fa(
                PersianDate.display(time.toLocalDate().toString()) + " · " +
                    time.format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"))
            ) +
                " · " + fa(t.optJSONArray("messages")?.length() ?: 0) + " پیام",
        )
        // Rename and delete clicks get the conversation object itself; archive gets the library
        // and id.
        Row {
            IconButton(
                enabled = !busy,
                onClick = RenameClick(t, titleState, renameState),
                content = { RenameIcon() },
            )
            IconButton(
                enabled = !busy,
                onClick = ArchiveClick(library, id, archivedState, onChanged, revisionState, onError),
                content = { ArchiveIcon(archivedState) },
            )
            IconButton(
                enabled = !busy,
                onClick = DeleteClick(t, deletingState),
                content = { DeleteIcon() },
            )
        }
    }
}
