package ir.ellaro.car

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

// The companion preferences screen: a panel with two rows,
// each holding a label and a switch whose value is saved to shared preferences,
// followed by a short explanatory note.
@Composable
fun CompanionPreferences() {
    // Defaults are welcome on and spoken off. Preferences are read only on first composition, so
    // changes to these keys made elsewhere won't appear until this screen is recreated.
    val p = LocalContext.current.getSharedPreferences("motyar-companion", Context.MODE_PRIVATE); var on by remember { mutableStateOf(p.getBoolean("welcome", true)) }; var spoken by remember { mutableStateOf(p.getBoolean("spoken", false)) }
    // While welcome is off, the spoken switch is disabled but keeps its saved value, so turning
    // welcome back on restores the earlier choice.
    Panel { Heading("همراه صوتی من"); Row(verticalAlignment = Alignment.CenterVertically) { Text("خوشامد کوتاه روزانه", modifier = Modifier.weight(1f)); Switch(on, {on=it; p.edit().putBoolean("welcome", it).apply()}) }; Row(verticalAlignment = Alignment.CenterVertically) { Text("خواندن خوشامد با صدای فارسی", modifier = Modifier.weight(1f)); Switch(spoken, {spoken=it; p.edit().putBoolean("spoken", it).apply()}, enabled = on) }; Small("میکروفن فقط با لمس تو باز می‌شود. تشخیص گفتار از سرویس گوشی استفاده می‌کند و ممکن است اینترنت لازم داشته باشد. صدای فارسی به موتور گفتار نصب‌شده روی گوشی نیاز دارد؛ هنگام پخش رادیو خوشامد خودکار خوانده نمی‌شود.") }
}
