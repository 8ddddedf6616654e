/*
 * Builds the assistant's input row: a text field whose value lives in the caller's MutableState, a
 * microphone button that passes the voice launcher and listening state to listen, and an image
 * button that starts the caller's picker. Both buttons are disabled while vm.busy, and the
 * microphone also needs voiceEnabled.
 */
package ir.ellaro.car

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
private fun AssistantInputContent(
    text: MutableState<String>,
    voiceEnabled: Boolean,
    vm: CarViewModel,
    speaker: PersianSpeaker,
    voice: ManagedActivityResultLauncher<Intent, ActivityResult>,
    picker: ManagedActivityResultLauncher<String, Uri>,
    listening: MutableState<Boolean>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Any edit or paste longer than 6000 characters is cut to its first 6000, so a
        // 7000-character paste keeps 6000. The transparent colours remove the field's background
        // and underline.
        TextField(text.value, { text.value = it.take(6000) }, Modifier.weight(1f),
            placeholder = { Text("پرسش درباره خودرو در متن یا گفتار...", color = muted) },
            maxLines = 4, colors = TextFieldDefaults.colors(focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent, focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent))
        // When voice is off, the icon is tinted muted and gets a different content description.
        IconButton(onClick = { listen(voiceEnabled, vm, speaker, listening, voice) }, enabled = !vm.busy && voiceEnabled) { Icon(Icons.Default.Mic, if (voiceEnabled) "گفتار" else "گفتار دردسترس نیست", tint = if (voiceEnabled) Cyan else muted) }
        IconButton(onClick = { picker.launch("image/*") }, enabled = !vm.busy) { Icon(Icons.Default.Image, "تصویر داشبورد", tint = Cyan) }
    }
}
