package ir.ellaro.car

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

// Welcome sheet of the companion: greets the driver once a day, can speak the greeting
// once, and offers voice, write and add actions.
@Composable
fun CompanionWelcome(
    car: Record?,
    space: String,
    radioPlaying: Boolean,
    onVoice: () -> Unit,
    onWrite: () -> Unit,
    onAdd: () -> Unit
) {
    val context = LocalContext.current
    val prefs = context.getSharedPreferences("motyar-companion", Context.MODE_PRIVATE)
    val current = LocalDate.now().toString()
    val greeting = companionGreeting(car)
    var show by remember(space) {
        // Shown only while the "welcome" setting is on and this space has not yet dismissed it
        // today. LocalDate's string form is yyyy-MM-dd, so a new calendar day brings it back.
        // Keyed on space, so switching space re-checks.
        mutableStateOf(prefs.getBoolean("welcome", true) && prefs.getString("seen:$space", "") != current)
    }
    // Returning here means no speaker is created while the sheet is hidden.
    if (!show) return
    // The speaker exists only when the "spoken" setting is on; otherwise there is no speech at
    // all.
    val speaker = if (prefs.getBoolean("spoken", false)) rememberPersianSpeaker() else null
    var spokeOnce by remember { mutableStateOf(false) }
    // Reruns when the speaker becomes ready or the radio stops. spokeOnce is set before speaking
    // so a rerun cannot repeat the greeting.
    LaunchedEffect(show, speaker?.ready, radioPlaying) {
        if (show && !spokeOnce && speaker?.ready == true && !radioPlaying && prefs.getBoolean("spoken", false)) {
            spokeOnce = true
            speaker.speak(greeting)
        }
    }
    // Every action goes through here, so any choice hides the sheet for this space until tomorrow
    // and cuts off speech.
    fun dismiss() {
        show = false
        speaker?.stop()
        prefs.edit().putString("seen:$space", current).apply()
    }
    if (show) ModalBottomSheet(
        onDismissRequest = { dismiss() },
        containerColor = Color(0xFFF8FAFD)
    ) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Box(
                Modifier.fillMaxWidth().background(Color(0xFF152338), RoundedCornerShape(24.dp)),
                contentAlignment = Alignment.Center
            ) { CompanionOrb(Modifier.size(140.dp)) }
            Text("همراهت هستم.", fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text(greeting, lineHeight = 25.sp)
            if (space == "guest") {
                Small("پاسخ هوشمند بعد از ورود با موبایل فعال است؛ راهنمای خودرو بدون ورود هم باز است.")
            }
            Primary("صحبت کن", Icons.Rounded.Mic) {
                dismiss(); onVoice()
            }
            OutlinedButton(
                onClick = { dismiss(); onWrite() },
                modifier = Modifier.fillMaxWidth()
            ) { Text("بنویس", fontWeight = FontWeight.Bold) }
            if (car == null) {
                TextButton(onClick = {
                    dismiss(); onAdd()
                }) { Text("می‌خواهم خودرو را به گارپلاس وصل کنم") }
            }
            Row(horizontalArrangement = Arrangement.Start) {
                TextButton(onClick = { dismiss() }) { Text("امروز هم بعداً") }
                // Turns "welcome" off, hiding the sheet in every space, not only today's.
                TextButton(onClick = {
                    prefs.edit().putBoolean("welcome", false).apply()
                    dismiss()
                }) { Text("دیگر نمایش نده") }
            }
        }
    }
}
