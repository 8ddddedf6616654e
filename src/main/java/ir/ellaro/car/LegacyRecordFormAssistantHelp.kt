/*
 * Lets the user describe a car in free text and sends it to the assistant endpoint, which returns
 * extracted values. The result goes into proposal, and selectedSuggestions gets one flag for each
 * non-null extracted key. Here fields is only read, to decide those flags. Users in the guest
 * space are sent to login instead of making the call.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
internal fun ColumnScope.LegacyRecordFormAssistantHelp(
    vm: CarViewModel,
    carDescription: MutableState<String>,
    selectedSuggestions: SnapshotStateMap<String, Boolean>,
    fields: MutableMap<String, String>,
    proposal: MutableState<JSONObject?>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Rounded.AutoAwesome, null, tint = accent)
        Spacer(Modifier.width(8.dp))
        Heading("کمک از دستیار")
    }
    OutlinedTextField(
        value = carDescription.value,
        onValueChange = { carDescription.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("توضیح خودرو") },
        placeholder = { Text("مدل، سال و رنگ خودرو را بنویس") },
        minLines = 2
    )
    OutlinedButton(
        onClick = {
            if (vm.repo.space.value == "guest") {
                vm.showLogin()
            } else {
                vm.run {
                    // The request runs inside vm.run, and the button is disabled while vm.busy is
                    // set. With org.json, getJSONObject throws if the response has no extracted
                    // object.
                    val extracted = vm.repo.api.call(
                        "/v1/assistant",
                        "POST",
                        JSONObject().put("task", "vehicle").put("message", carDescription.value)
                    ).getJSONObject("extracted")
                    // Clearing first drops flags left from an earlier extraction, so keys missing
                    // from this response don't linger.
                    selectedSuggestions.clear()
                    // Suggestions start selected only where the form field is still empty.
                    for (key in extracted.keys()) {
                        // Null values get no flag. For example, {"color":"red","year":null} with a
                        // blank color field yields only color=true.
                        if (!extracted.isNull(key)) {
                            selectedSuggestions[key] = fields[key].isNullOrBlank()
                        }
                    }
                    proposal.value = extracted
                    vm.repo.refresh()
                }
            }
        },
        enabled = !vm.busy && !carDescription.value.isBlank()
    ) { Text("استخراج اطلاعات") }
    Small("فقط اطلاعاتی که خودت گفته\u200cای استخراج می\u200cشوند؛ قبل از ورود به فرم بررسی\u200cشان کن. پلاک را دستی ثبت کن.")
}
