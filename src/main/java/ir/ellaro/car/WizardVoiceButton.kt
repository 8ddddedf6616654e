/*
 * Shows a microphone icon followed by the label "Voice entry" in a Row, as button content; the
 * caller supplies the click handling.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.WizardVoiceButton() {
    // The null contentDescription makes screen readers skip the icon, so the Text below is the
    // only spoken label.
    Icon(
        imageVector = Icons.Rounded.Mic,
        contentDescription = null,
        modifier = Modifier.size(19.dp)
    )
    // Placed after the icon, so in the Row it follows the icon in reading order.
    Text("ثبت صوتی")
}
