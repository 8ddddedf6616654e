package ir.ellaro.car

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.Pair
import org.json.JSONObject

/**
 * Renders one chat message. Only bot messages get the copy and reminder actions, and only bot
 * messages with a non-null car get the save action; the user's own messages show text alone.
 */
@Composable
private fun AssistantMessageContent(
    content: String,
    bot: Boolean,
    index: Int,
    messages: SnapshotStateList<Pair<String, String>>,
    vm: CarViewModel,
    speaker: PersianSpeaker,
    car: Record?,
    onReminder: (JSONObject) -> Unit,
    clipboard: ClipboardManager,
    justReceived: MutableState<String>
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(if (bot) "دستیار موتیار" else "شما", color = Muted, fontSize = 10.sp)
            if (bot) {
                Spacer(Modifier.weight(1f))
                // copyAction runs during composition and returns the click handler, so it receives
                // the current content on every recomposition.
                IconButton(onClick = copyAction(clipboard, content, vm), modifier = Modifier.size(28.dp)) { Icon(Icons.Default.ContentCopy, "کپی", tint = Muted, modifier = Modifier.size(15.dp)) }
            }
        }
        // Flags the last bot message when it is the reply that just arrived
        AssistantReply(
            content,
            bot && index == messages.lastIndex && content == justReceived.value
        )
        if (bot) {
            // reminderAction is likewise built at composition with this message's content.
            TextButton(onClick = reminderAction(vm, speaker, content)) {
                Icon(Icons.Default.Alarm, null, tint = Cyan, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                Text("اضافه به یادآور", color = Cyan, fontSize = 11.sp)
            }
        }
        // Saving needs a car record, so the button is hidden when car is null. It is disabled
        // while vm.busy.
        if (bot && car != null) {
            TextButton(onClick = resendAction(vm, content, onReminder), enabled = !vm.busy) {
                Icon(Icons.Default.History, null, tint = Muted, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                Text("ذخیره این گزارش در سوابق", color = Muted, fontSize = 11.sp)
            }
        }
    }
}
