package ir.ellaro.car

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.json.JSONObject

@Composable
fun ColumnScope.LegacyRecordFormSmsReminder(fields: MutableMap<String, String>, userState: State<JSONObject>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) { Heading("یادآور پیامکی"); Small("از سهمیهٔ بسته؛ جدا از اعلان گوشی") }
        // The flag is stored as the string "true" or "false"; an absent key shows as unchecked.
        Switch(
            checked = fields["sms"] == "true",
            onCheckedChange = { fields["sms"] = it.toString() },
            enabled = userState.value.optBoolean("premium"),
        )
    }
    // optBoolean returns false when "premium" is absent, so this note also shows then.
    if (!userState.value.optBoolean("premium")) Small("با بستهٔ سالانه فعال می‌شود. اعلان گوشی رایگان است.")
}
