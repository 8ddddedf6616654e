package ir.ellaro.car

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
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
import org.json.JSONObject
import java.time.LocalDate

/**
 * Renders one chat message. Only bot messages get the copy, speak and reminder actions, and only bot
 * messages with a non-null car get the save action; the user's own messages show text alone.
 */
@Composable
internal fun AssistantMessageContent(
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
            Text(if (bot) "دستیار موتیار" else "شما", color = muted, fontSize = 10.sp)
            if (bot) {
                Spacer(Modifier.weight(1f))
                // CopyAction is built during composition as the click handler, so it receives
                // the current content on every recomposition.
                IconButton(onClick = CopyAction(clipboard, content, vm), modifier = Modifier.size(28.dp)) { Icon(Icons.Default.ContentCopy, "کپی", tint = muted, modifier = Modifier.size(15.dp)) }
                // Reads the reply aloud with the phone's Persian voice, pausing the radio first.
                IconButton(onClick = SpeakAction(vm, speaker, content), modifier = Modifier.size(28.dp)) { Icon(Icons.AutoMirrored.Filled.VolumeUp, "خواندن با صدا", tint = muted, modifier = Modifier.size(15.dp)) }
            }
        }
        // Flags the last bot message when it is the reply that just arrived
        AssistantReply(
            content,
            bot && index == messages.lastIndex && content == justReceived.value
        )
        if (bot) {
            // The reminder action is likewise built at composition with this message's content: the
            // assistant extracts the reminder (task "reminder") and onReminder receives its fields.
            TextButton(onClick = ReminderAction(vm, content, onReminder)) {
                Icon(Icons.Default.Alarm, null, tint = Cyan, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                Text("اضافه به یادآور", color = Cyan, fontSize = 11.sp)
            }
        }
        // Saving needs a car record, so the button is hidden when car is null. It is disabled
        // while vm.busy.
        if (bot && car != null) {
            // The reply is kept as a problem record of this car: title, today's date and the text.
            TextButton(onClick = { vm.run { vm.save("problem", car.id, JSONObject().put("title", "گزارش دستیار").put("date", LocalDate.now().toString()).put("note", content)); vm.status = "گزارش در سوابق خودرو ذخیره شد" } }, enabled = !vm.busy) {
                Icon(Icons.Default.History, null, tint = muted, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                Text("ذخیره این گزارش در سوابق", color = muted, fontSize = 11.sp)
            }
        }
    }
}
