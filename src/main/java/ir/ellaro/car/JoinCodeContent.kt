/*
 * Shows an invite-code field and a button that posts the code to the join endpoint, then syncs the
 * repository, sets a status message and clears the field.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import org.json.JSONObject

@Composable
fun ColumnScope.JoinCodeContent(vm: CarViewModel, codeState: MutableState<String>) {
    Heading("کد دعوت داری؟")
    var code by codeState
    // Trimming and upper-casing on each edit means pasted codes with surrounding spaces or lower
    // case still meet the 12-character check below.
    OutlinedTextField(value = code, onValueChange = { code = it.trim().uppercase() }, modifier = Modifier.fillMaxWidth(), label = { Text("کد دعوت") })
    Primary("پیوستن به خودرو", Icons.Rounded.Group, code.length == 12) {
        vm.run {
            // If this POST throws, the sync, status and clearing are skipped, so the code stays
            // for another try.
            vm.repo.api.call("/v1/vehicles/join", "POST", JSONObject().put("code", code))
            vm.repo.sync()
            vm.status = "خودروی مشترک اضافه شد"
            code = ""
        }
    }
}
