/*
 * Shows the add or edit form for one record kind (car, service, insurance, problem, fuel or any
 * other) inside the caller's column, then checks the edited text and turns it into a JSONObject
 * when the user saves. Every panel reads and writes the same fields map of strings. The error
 * holder keeps the last validation message. The voice and photo launchers and the transcript
 * holder feed outside input back into the form. Save calls onSave with the kind and the built
 * object only when no check set a message. Delete is shown only for existing records, and car
 * records also need an ownership match.
 */
package ir.ellaro.car

import android.content.Intent
import android.net.Uri
import android.speech.RecognizerIntent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import org.json.JSONObject

/**
 * Holds no state of its own: each changing value is a holder owned by the caller, so the form's
 * content lasts only as long as the caller keeps those holders.
 */
internal class LegacyRecordFormPage(
    private val old: Record?,
    private val kind: String,
    private val vm: CarViewModel,
    private val fields: MutableMap<String, String>,
    private val onSave: (String, JSONObject) -> Unit,
    private val onDelete: () -> Unit,
    private val carDescription: MutableState<String>,
    private val selectedSuggestions: SnapshotStateMap<String, Boolean>,
    private val proposal: MutableState<JSONObject?>,
    private val voice: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val photo: ManagedActivityResultLauncher<String, Uri?>,
    private val transcript: MutableState<String>,
    private val user: State<JSONObject>,
    private val imageAvailable: MutableState<Boolean>,
    private val error: MutableState<String>,
) {
    @Composable
            operator fun invoke(scope: ColumnScope): Unit = with(scope) {
                // An existing record always gets the edit title whatever its kind, and "service"
                // has no branch here, so a new service record falls to the generic title.
                val title =
                    if (old != null) "ویرایش اطلاعات" else when (kind) {
                        "car" -> "مشخصات ماشینت"
                        "insurance" -> "بیمه‌نامه، دمِ دست"
                        "problem" -> "این نشانه را ثبت کن"
                        "fuel" -> "سوخت‌گیری تازه"
                        else -> "ثبت اطلاعات"
                    }
                // The subtitle ignores old, so editing shows the same subtitle as creating. Fuel
                // and unknown kinds share the service subtitle.
                val subtitle = when (kind) {
                    "car" -> "نام ماشینت کافی است؛ باقی مشخصات اختیاری‌اند"
                    "service" -> "جزئیات امروز، برای مرور روزهای بعد"
                    "insurance" -> "پوشش‌ها و موعد تمدید را از روی بیمه‌نامه وارد کن"
                    "problem" -> "علائم، شرایط بروز و نتیجهٔ بررسی"
                    else -> "جزئیات امروز، برای مرور روزهای بعد"
                }
                // Unknown kinds fall back to the service scene, matching the subtitle fallback
                // above.
                val scene = when (kind) {
                    "car" -> RoadScene.GARAGE; "service" -> RoadScene.SERVICE; "insurance" -> RoadScene.POLICY
                    "problem" -> RoadScene.PROBLEM; "fuel" -> RoadScene.FUEL; else -> RoadScene.SERVICE
                }
                RoadHeader(title, subtitle, scene)
                if (kind == "car") RoadSection("مشخصات پایه", scene = RoadScene.GARAGE)
                if (kind == "car") Panel(lavender) {
                    LegacyRecordFormAssistantHelp(vm, carDescription, selectedSuggestions, fields, proposal)
                }
                if (kind == "service") Panel(lavender) { ServiceFormContent(voice, vm, photo) }
                // This panel shows for any kind, not only service, as soon as the transcript holds
                // non-blank text.
                if (transcript.value.isNotBlank()) Panel { TranscriptContent(vm, fields, transcript) }
                // Before a chip is tapped, category is absent and neither chip is selected. Save
                // then titles the record as third-party, because only "body" is tested.
                if (kind == "insurance") {
                    Row(Modifier, Arrangement.spacedBy(8.dp), Alignment.Top) {
                        FilterChip(
                            selected = fields["category"] == "third",
                            onClick = { fields["category"] = "third" },
                            label = { Text("شخص ثالث") })
                        FilterChip(
                            selected = fields["category"] == "body",
                            onClick = { fields["category"] = "body" },
                            label = { Text("بیمه بدنه") })
                    }
                    Small("تعهدات و پوشش‌ها را مطابق بیمه‌نامه ثبت کنید. مبالغ به تومان‌اند.")
                }
                // This field panel is the only one shown for every kind, and it is given old so it
                // can fill in existing values.
                Panel { LegacyRecordFormFieldsByKind(kind, fields, old, vm) }
                if (kind == "car") Panel { LegacyRecordFormPurchaseDateField(fields, vm) }
                if (kind == "service") Panel(blue) { LegacyRecordFormNextServiceFields(fields, vm) }
                // The SMS reminder is offered only for service and insurance. Its "sms" field is
                // turned into a boolean at save.
                if (kind in listOf("service", "insurance")) Panel(ice) { LegacyRecordFormSmsReminder(fields, user) }
                Panel { LegacyRecordFormPhotoSection(fields, photo, kind, vm, imageAvailable) }
                // The message comes from the previous save attempt and is cleared when the next
                // attempt starts.
                if (error.value.isNotBlank()) RoadNotice(error.value, urgent = true)
                Primary(
                    "ذخیره",
                    Icons.Rounded.Check,
                    !vm.busy,
                ) {
                    // Builds the record from the fields; any validation failure leaves a message in error and skips saving
                    error.value = ""
                    val obj = JSONObject()
                    // Values under these keys are stored as Double. Every other key is stored as
                    // trimmed text, except "sms", which becomes a boolean.
                    val numeric = setOf(
                        "mileage",
                        "cost",
                        "nextKm",
                        "liters",
                        "financial",
                        "bodily",
                        "driver",
                        "insured",
                        "franchise",
                    )
                    // Blank values are skipped, so a cleared field is left out of obj rather than
                    // saved as empty. A bad number sets the error and leaves its key out, and the
                    // loop goes on over the remaining fields. For example, "1500" under cost is
                    // stored as 1500.0, while "-3" sets the error and cost is left out.
                    fields.forEach { (key, value) ->
                        if (value.isBlank()) return@forEach
                        if (key in numeric) {
                            val n =
                                digits(value).toDoubleOrNull()
                            if (n == null || !n.isFinite() || n < 0 || n > 1e16) {
                                error.value = "مقدار عددی معتبر و مثبت وارد کنید"
                            } else obj.put(key, n)
                        } else if (key == "sms") obj.put(key, value == "true")
                        else obj.put(key, value.trim())
                    }
                    // The plate is checked only when it is non-blank and differs from the old
                    // record's plate. For a new record old is null, so any non-blank plate is
                    // checked. An unchanged plate passes even if it is incomplete.
                    if (kind == "car" && !fields["plate"].isNullOrBlank() && fields["plate"] != old?.text("plate") && !IranPlate.parse(
                            fields["plate"] ?: ""
                        ).complete
                    ) error.value = "همهٔ بخش‌های پلاک را کامل کنید یا پلاک را پاک کنید"
                    // This overwrites any title the user typed, so an insurance title always comes
                    // from the category.
                    if (kind == "insurance") obj.put(
                        "title",
                        if (fields["category"] == "body") "بیمه بدنه" else "شخص ثالث"
                    )
                    // Fuel records get a default title only when the user left the title blank.
                    if (kind == "fuel" && obj.optString("title").isBlank()) obj.put(
                        "title",
                        "سوخت‌گیری"
                    )
                    // Only car, service and problem must have a user title. Insurance and fuel
                    // always have one by this point, and other kinds need none.
                    if (
                        kind in
                        listOf("car", "service", "problem") &&
                        obj.optString("title").isBlank()
                    )
                        error.value = "عنوان را وارد کنید"
                    // Each of these keys, when present, must parse as an ISO date in
                    // year-month-day form with dashes. Any other form fails the check.
                    listOf("date", "expiry", "nextDate", "purchaseDate").forEach {
                        if (obj.has(it) && runCatching { LocalDate.parse(obj.getString(it)) }.isFailure)
                            error.value = "تاریخ معتبر وارد کنید"
                    }
                    // Franchise is a percentage. An absent value reads as 0, 100 passes and 100.5
                    // fails.
                    if (obj.optDouble("franchise", 0.0) > 100)
                        error.value = "درصد فرانشیز نمی‌تواند بیشتر از صد باشد"
                    // Later checks overwrite earlier messages, so only the last failing check's
                    // message is shown.
                    if (error.value.isBlank()) onSave(kind, obj)
                }
                // Non-car records can always be deleted when they exist. A car can be deleted only
                // if its owner is blank or matches the current user's id.
                if (old != null &&
                    (kind != "car" || old.owner.isBlank() ||
                        old.owner == user.value.optString("id")))
                    TextButton(onDelete, Modifier.fillMaxWidth()) { LegacyRecordFormDeleteContent(kind) }
            }
}

// The service form's voice and invoice-photo buttons.
@Composable
private fun ServiceFormContent(voice: ManagedActivityResultLauncher<Intent, ActivityResult>, vm: CarViewModel, photo: ManagedActivityResultLauncher<String, Uri?>) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Without a speech recognizer on the phone, launching throws; that is shown as a status.
        OutlinedButton({ runCatching { voice.launch(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM).putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fa-IR")) }.onFailure { vm.status = "تشخیص گفتار روی این گوشی در دسترس نیست" } }, Modifier.weight(1f), enabled = !vm.busy) { WizardVoiceButton() }
        // Passes the image MIME filter to the photo launcher, whose Uri result is handled outside
        // this function.
        OutlinedButton({ photo.launch("image/*") }, Modifier.weight(1f), enabled = !vm.busy) { LegacyRecordFormPhotoLabel("service") }
    }
}

// What the recognizer heard, and a button that asks the assistant to fill the form from it.
@Composable
private fun TranscriptContent(vm: CarViewModel, fields: MutableMap<String, String>, transcript: MutableState<String>) {
    Text(transcript.value)
    // Sends the current transcript text and the fields map to legacyRecordFormExtract under the
    // "voice" source. The button is disabled while the view model is busy.
    TextButton({ legacyRecordFormExtract(vm, fields, "voice", null, transcript.value) }, enabled = !vm.busy) { WizardExtractButton() }
}
