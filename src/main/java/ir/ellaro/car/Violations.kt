/*
 * Queries a car's traffic violations for a signed-in user and renders the answer. It reads the
 * user and space from repository flows and fetches a feature flag for the current space. It
 * collects the plate, the owner's national code and consent, then posts them to the violations
 * endpoint. The returned JSON is shown either as one total or as a list of warnings, chosen by the
 * mode in the response. Most form state is keyed on the car id and space, so switching either one
 * starts a fresh form.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Login
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun ViolationsScreen(car: Record?, vm: CarViewModel, onLogin: () -> Unit) {
    val scope = rememberCoroutineScope()
    val user by vm.repo.user.collectAsState()
    val space by vm.repo.space.collectAsState()
    // Only the "national" key is used. Because it is keyed on car id and space, a typed national
    // code is dropped when either changes.
    val fields = remember(car?.id, space) { mutableStateMapOf<String, String>() }
    // Seeds the editor from the car record's "plate" text. With no car, an empty string is parsed.
    var plate by remember(car?.id, space) { mutableStateOf(IranPlate.parse(car?.let { it.text("plate") } ?: "")) }
    var mode by remember(car?.id, space) { mutableStateOf("summary") }
    var consent by remember(car?.id, space) { mutableStateOf(false) }
    var result by remember(car?.id, space) { mutableStateOf<JSONObject?>(null) }
    var error by remember(car?.id, space) { mutableStateOf("") }
    // These are keyed only on space, so switching car keeps the fetched flag without asking the
    // server again.
    var enabled by remember(space) { mutableStateOf(false) }
    var loaded by remember(space) { mutableStateOf(false) }

    // Runs again whenever space changes. Guests skip the request and loaded stays false, but the
    // guest branch never shows the status panel.
    LaunchedEffect(space) {
        if (space == "guest") return@LaunchedEffect
        try {
            val features = vm.repo.api.call("/v1/features")
            // optBoolean gives false when the key is missing or not a boolean, so an absent flag
            // leaves the service disabled.
            enabled = features.optBoolean("violations")
            loaded = true
        } catch (_: Throwable) {
            // Marked loaded even on failure so the retry button becomes clickable.
            loaded = true
            error = "وضعیت سرویس دریافت نشد؛ از صفحه خارج و دوباره وارد شوید"
        }
    }

    Page {
        RoadHeader(car?.let { "خلافی «${it.text("title")}»" } ?: "استعلام خلافی خودرو", "مجموع جریمه‌ها یا ریز تخلفات را از زحل دریافت کن.", RoadScene.POLICY)
        if (space == "guest") {
            RoadEmpty(
                "اول وارد حسابت شو",
                "استعلام به حساب و مشخصات مالک خودرو نیاز دارد.",
                RoadScene.POLICY,
            )
            Primary("ورود با موبایل", Icons.Rounded.Login, onClick = onLogin)
        } else {
            if (!enabled) {
                Panel(amber) {
                    Text(
                        if (!loaded) "در حال دریافت وضعیت سرویس…"
                        else "سرویس خلافی فعال نیست یا وضعیتش دریافت نشده است.",
                    )
                    // The button is disabled while loaded is false, so a second status request
                    // cannot start while one is pending.
                    TextButton(
                        enabled = loaded,
                        onClick = {
                            scope.launch {
                                // Clearing loaded and error first shows the loading text. The
                                // finally block sets loaded back to true on success and on failure
                                // alike.
                                loaded = false
                                error = ""
                                try {
                                    val features = vm.repo.api.call("/v1/features")
                                    enabled = features.optBoolean("violations")
                                } catch (_: Throwable) {
                                    error = "وضعیت سرویس دریافت نشد؛ اینترنت را بررسی کنید"
                                } finally {
                                    loaded = true
                                }
                            }
                        },
                    ) { Text("تلاش دوباره") }
                }
            }
            Panel {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Mode switches are ignored while the view model is busy. The old result is
                    // cleared because it was fetched in the other mode.
                    FilterChip(selected = mode == "summary", onClick = { if (!vm.busy) { mode = "summary"; result = null } }, label = { Text("جریمهٔ کل") })
                    FilterChip(selected = mode == "details", onClick = { if (!vm.busy) { mode = "details"; result = null } }, label = { Text("ریز تخلفات") })
                }
                RoadSection("شمارهٔ پلاک", scene = RoadScene.POLICY)
                // Editing the plate discards a result that belonged to the previous plate.
                IranPlateEditor(plate, { plate = it; result = null }, !vm.busy)
                // The hint appears only once something is typed but the plate is still incomplete.
                if (!plate.empty && !plate.complete) Small("تمام بخش‌های پلاک و کد ایران را کامل کن.")
                val national = fields["national"].orEmpty()
                // isError is raised only at exactly ten characters, so partial input is never
                // marked as wrong.
                OutlinedTextField(
                    value = national,
                    onValueChange = { fields["national"] = numericInput(it, 10) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("کد ملی مالک") },
                    isError = national.length == 10 && !nationalCodeValid(national),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    enabled = !vm.busy,
                    shape = RoundedCornerShape(17.dp),
                )
                // optString yields an empty string when the user JSON has no phone.
                val phone = user.optString("phone")
                Small("موبایل مالک: ${fa(phone)}؛ باید با موبایل حساب یکسان باشد.")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(consent, { consent = it }, enabled = !vm.busy)
                    Text("مالک خودرو هستم و با ارسال کد ملی، موبایل و پلاک به زحل برای این استعلام موافقم.", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                }
                Small("کد ملی روی گوشی ذخیره نمی‌شود. نتیجه تا ۱۰ دقیقه بازاستفاده می‌شود؛ نتیجه زنده ممکن است تغییر کند. هزینه سرویس از اعتبار مدیر کسر می‌شود و سقف روزانه دارد.")
            }
            if (error.isNotBlank()) {
                Text(error, color = MaterialTheme.colorScheme.error)
            }
            // The button enables only when all checks pass, including a re-check of the stored
            // national code and not being busy.
            val canQuery = enabled && consent && plate.complete && nationalCodeValid(fields["national"].orEmpty()) && !vm.busy
            Primary(if (vm.busy) "در حال استعلام…" else "دریافت خلافی", Icons.Rounded.Search, canQuery) {
                // Clears the old error and result before the request, so neither outlasts a new
                // attempt.
                error = ""
                result = null
                vm.run {
                    try {
                        val body = JSONObject()
                            .put("mode", mode)
                            .put("national_code", digits(fields["national"].orEmpty()).trim())
                            .put("plate_number", plate.number)
                            .put("region_code", plate.region)
                            .put("consent", consent)
                        result = vm.repo.api.call("/v1/violations", "POST", body)
                        // On success, the national code and consent are cleared, so the next query
                        // needs both entered again. On failure they stay, so the user can retry.
                        fields.remove("national")
                        consent = false
                    } catch (e: Exception) {
                        // A server ApiError shows its own message, or an empty string when the
                        // message is null. Any other exception shows a generic retry text.
                        error = if (e is ApiError) e.message.orEmpty()
                        else "استعلام کامل نشد؛ کمی بعد وضعیت را دوباره بررسی کنید"
                    }
                }
            }
        }
        // getJSONObject, getString and getLong throw when a key is missing, so the response must
        // carry data, mode and queried_at.
        result?.let { r ->
            val data = r.getJSONObject("data")
            // "IRT" picks the toman label. Any other value, including a missing one, falls back to
            // rial.
            val unit = if (r.optString("amount_unit") == "IRT") "تومان" else "ریال"

            // Formats an amount field; blank or "null" values count as not reported.
            fun amount(name: String, carrier: JSONObject = data): String {
                val value = carrier.optString(name, "")
                // For example, "120000" becomes the formatted digits plus the unit, while "" or
                // "null" shows the not-reported label.
                return if (value.isBlank() || value == "null") "اعلام نشده" else "${fa(value)} $unit"
            }

            Panel(ice) {
                Heading(if (r.optBoolean("cached")) "نتیجهٔ استعلام قبلی" else "استعلام دریافت شد")
                // queried_at is read as epoch seconds and shown in the device's time zone, with
                // nanoseconds dropped from the time.
                val fetched = java.time.Instant.ofEpochSecond(r.getLong("queried_at")).atZone(java.time.ZoneId.systemDefault())
                Small("${PersianDate.display(fetched.toLocalDate().toString())} · ${fa(fetched.toLocalTime().withNano(0))}")
            }
            // Branches on the mode echoed in the response, not the chip currently selected.
            if (r.getString("mode") == "summary") {
                Panel {
                    Heading("مجموع جریمه‌ها")
                    Small(amount("amount"))
                }
            } else {
                val warnings = data.getJSONArray("warnings")
                Heading("تخلفات گزارش‌شده: ${fa(warnings.length())}")
                // An empty warnings array still shows a count of zero in the heading, followed by
                // a panel saying nothing is recorded.
                if (warnings.length() == 0) Panel { Text("خلافی ثبت‌شده‌ای در برگهٔ استعلام نیست.") }
                for (i in 0 until warnings.length()) {
                    val warning = warnings.getJSONObject(i)
                    Panel {
                        Text(warning.optString("description"))
                        Small(amount("amount", warning))
                    }
                }
            }
            Small("این صفحه برای استعلام است؛ پرداخت بستهٔ اپ در زرین‌پال، جریمهٔ خودرو را تسویه نمی‌کند.")
        }
    }
}
