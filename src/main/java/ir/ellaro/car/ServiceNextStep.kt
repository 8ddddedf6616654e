/*
 * Validates a next-service schedule and applies it to a saved service record, and shows a bottom
 * sheet that asks for that schedule right after a service is saved. The sheet collects a next
 * odometer reading and a next date into a string map. It builds a JSON object holding only the
 * filled fields and passes it, with the same record twice, to mergeNextService for checking. On
 * success onSave gets the result; any thrown error becomes a single message on the sheet.
 * Dismissing the sheet or pressing its text button calls onSkip.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import java.time.LocalDate

/**
 * Every check here is a require, so bad input throws IllegalArgumentException, and LocalDate.parse
 * throws on a malformed date; the sheet's runCatching catches both.
 */
internal fun mergeNextService(current: Record, original: Record, updates: JSONObject): JSONObject {
    require(current.id == original.id && current.space == original.space && !current.deleted && current.kind == "service")
    // Rejects the update if the stored next date or km differs between the two snapshots; the
    // sheet passes the same record twice, so there this check always passes.
    require(current.text("nextDate") == original.text("nextDate") && current.text("nextKm") == original.text("nextKm")) { "موعد دیگری ثبت شده؛ سوابق را دوباره بررسی کن." }
    // optString gives an empty string for a missing nextDate; km is null only when the key is
    // absent.
    val date = updates.optString("nextDate"); val km = if (updates.has("nextKm")) updates.getDouble("nextKm") else null
    require(date.isNotBlank() || km != null)
    // Parsing only validates the ISO date; the original string is stored, not the parsed value.
    if (date.isNotBlank()) LocalDate.parse(date)
    // With mileage 50000, a nextKm of 50000 fails and 50001 passes; with no mileage the floor is
    // -1, so any non-negative finite value passes.
    if (km != null) require(km.isFinite() && km >= 0 && km > (current.number("mileage") ?: -1.0))
    return current.json().apply { if (date.isNotBlank()) put("nextDate", date); if (km != null) put("nextKm", km) }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AfterServiceSheet(record: Record, enabled: Boolean, onSave: (JSONObject) -> Unit, onSkip: () -> Unit) {
    // form and raw are recreated when record.id changes, but error is not keyed and keeps its
    // text.
    val form = remember(record.id) { mutableStateMapOf<String, String>() }; val raw = remember(record.id) { mutableStateMapOf<String, String>() }; var error by remember { mutableStateOf("") }
    ModalBottomSheet(onDismissRequest = onSkip, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = RoadPaper) {
        Column(Modifier.fillMaxWidth().heightIn(max = 600.dp).imePadding().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Heading("سرویس ثبت شد؛ بعدش چی؟")
            Text(record.text("title")); Small(listOf(PersianDate.display(record.text("date")), record.number("mileage")?.let { "${odometerText(it)} کیلومتر" }.orEmpty()).filter { it.isNotBlank() }.joinToString(" · "))
            Small("موعد بعدی را هم تنظیم کنیم؟ تاریخ یا عدد کیلومترشمار را طبق دفترچه و شرایط خودرو وارد کن.")
            Input("کیلومترشمار در موعد بعدی", form, "nextKm", true); DateInput("تاریخ موعد بعدی", form, "nextDate", raw)
            if (error.isNotBlank()) Small(error)
            Primary("تأیید و ثبت موعد", enabled = enabled) {
                runCatching {
                    // A nextDate value of "INVALID" throws here, before any JSON is built.
                    if (form["nextDate"] == "INVALID") require(false) { "تاریخ معتبر وارد کن" }
                    // apply returns the updates object itself, so onSave receives only the new
                    // fields and the merged JSON from mergeNextService is discarded; the call
                    // still matters because it throws on invalid input.
                    JSONObject().apply { form["nextDate"]?.takeIf { it.isNotBlank() }?.let { put("nextDate", it) }; form["nextKm"]?.takeIf { it.isNotBlank() }?.let { put("nextKm", digits(it).toDouble()) }; mergeNextService(record, record, this) }
                }.onSuccess(onSave).onFailure { error = "تاریخ یا کیلومتر معتبرِ موعد بعدی را وارد کن؛ کیلومتر باید از کارکرد این سرویس بیشتر باشد." }
            }
            TextButton(onClick = onSkip) { ServiceNextStepButton() }
        }
    }
}
