/*
 * Shows a sync conflict for one record: a heading with its title, then the phone's record JSON and
 * the server's copy, each shown without "photo". The buttons pass the record to
 * resolveRecordAndSync or resolveRecord through the view model. When the conflict marks the server
 * copy as deleted, only the first button appears.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import org.json.JSONObject

class AccountPanelContent(
    private val record: Record,
    private val model: CarViewModel
) {
    @Composable
    fun ColumnScope.Content() {
        Heading("تغییر هم‌زمان: ${record.text("title")}")
        Small("دو نسخه متفاوت‌اند. قبل از انتخاب، هر دو را بررسی کن.")
        Small("این گوشی: ${record.json().apply { remove("photo") }}")
        // The server copy is the "data" object inside the conflict JSON, and getJSONObject throws
        // if that key is missing.
        Small("سرور: ${JSONObject(record.conflict).getJSONObject("data").apply { remove("photo") }}")
        Row {
            // Repository.resolve lets a server deletion win even when keeping the phone copy, so the
            // label then says what the button does.
            TextButton(onClick = { model.run { resolveRecordAndSync(model, record) } }) { Text(if (JSONObject(record.conflict).optBoolean("deleted")) "پذیرش حذف سرور" else "باز نگه‌داشتن گوشی") }
            // Hidden for a server deletion, because the first button then already accepts it.
            if (!JSONObject(record.conflict).optBoolean("deleted"))
                TextButton(onClick = { model.run { resolveRecord(model, record) } }) { Text("پذیرش سرور") }
        }
    }
}
