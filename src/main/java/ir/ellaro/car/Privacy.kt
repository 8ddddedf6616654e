package ir.ellaro.car

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Composable
fun PrivacyAccess() {
    // remember keeps the flag across recompositions only, so the dialog closes after a
    // configuration change such as rotation.
    var shown by remember { mutableStateOf(false) }
    TextButton(onClick = { shown = true }) {
        PrivacyTextButtonLabel()
    }
    if (shown) {
        // Composed only while the flag is set; the close button, back press and outside tap all
        // clear it the same way.
        AlertDialog(
            onDismissRequest = { shown = false },
            confirmButton = {
                TextButton(onClick = { shown = false }) {
                    PrivacyConfirmLabel()
                }
            },
            title = { Text("حریم شخصی و دسترسی‌ها") },
            // The notice body names what the app really sends (server, SMS, AI gateway, fine
            // enquiry, music files, usage statistics, store).
            text = { PrivacyScrollContent() }
        )
    }
}
