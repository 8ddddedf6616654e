/*
 * Renders one chat row for the entry at a given index. The role/text pair comes from items, and
 * the role sets the row alignment and the bubble style. The text then goes to
 * AssistantMessageContent for the bubble's inside, along with the shared messages list, view
 * model, speaker, car, reminder callback and justReceived state.
 */
package ir.ellaro.car

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * A message bubble in the chat list: user messages align to the start,
 * all others to the end; assistant messages have a white background and a border.
 */
class AssistantItemContent(
    val items: List<Pair<String, String>>,
    val messages: SnapshotStateList<Pair<String, String>>,
    val vm: CarViewModel,
    val speaker: PersianSpeaker,
    val car: Record?,
    val onReminder: (JSONObject) -> Unit,
    val justReceived: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, or List.get throws before anything is drawn.
        val (role, text) = items[index]
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = if (role == "user") Arrangement.Start else Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // A role other than "user" or "assistant" is end-aligned but styled like a user
            // bubble, with a light blue fill and no border.
            val isAssistant = role == "assistant"
            // The clipboard is read here, in composable scope, and passed down as a plain value.
            val clipboard = LocalClipboardManager.current
            Surface(
                modifier = Modifier.widthIn(max = 330.dp),
                shape = RoundedCornerShape(18.dp, 18.dp, if (isAssistant) 18.dp else 4.dp, if (isAssistant) 4.dp else 18.dp),
                color = if (isAssistant) Color.White else Color(0xFFE3EBFF),
                contentColor = ink,
                border = if (isAssistant) BorderStroke(1.dp, line) else null,
            ) {
                AssistantMessageContent(text, isAssistant, index, messages, vm, speaker, car, onReminder, clipboard, justReceived)
            }
        }
    }
}
