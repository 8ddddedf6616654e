/*
 * Holds the Compose form pieces of the car screens and the photo step that feeds them. readPhoto
 * turns a picked content Uri into a size-bounded JPEG data URI. Input and DateInput read and write
 * string entries in a MutableMap shared by field name, which LegacyRecordForm builds with
 * formFields and hands to the page. Assistant replies reach that same map in two ways:
 * legacyRecordFormExtract copies allowed keys in directly, while the car proposal dialog copies
 * only the rows the user ticks. TripScreen keeps checklist, destination and distance in remembered
 * state and writes them through saveTrip.
 */
package ir.ellaro.car

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.speech.RecognizerIntent
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.LocalGasStation
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on the IO dispatcher and opens the Uri three times, because each decode or EXIF read
 * consumes its stream. The first pass reads only the header to size the subsampling. For example,
 * 4000x3000 doubles the sample from 1 to 2 (2000 is still over 1600) and then to 4, decoding at
 * roughly 1000x750.
 */
suspend fun readPhoto(context: Context, uri: Uri): String = withContext(Dispatchers.IO) {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    // If the stream cannot be opened or its header cannot be read, the bounds stay non-positive
    // and require throws IllegalArgumentException before any pixels are decoded.
    require(bounds.outWidth > 0 && bounds.outHeight > 0)
    // Power-of-two subsampling so neither side exceeds 1600px when decoded
    var sample = 1
    while (bounds.outWidth / sample > 1600 || bounds.outHeight / sample > 1600) sample *= 2
    // The second decode uses the sample found above. A null stream or a failed decode ends in
    // error with the shown message.
    val source = context.contentResolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    } ?: error("تصویر باز نشد")
    // Any failure while reading EXIF, or a missing stream, falls back to normal orientation, so
    // the photo is then used as decoded.
    val orientation = runCatching { context.contentResolver.openInputStream(uri)?.use { stream -> ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) } }.getOrNull() ?: ExifInterface.ORIENTATION_NORMAL
    val matrix = Matrix()
    // Normal and undefined orientations leave the matrix as identity. For transpose and
    // transverse, the image is rotated first and then mirrored horizontally, because postScale is
    // applied after the rotation.
    when (orientation) {
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
        ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
        ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.postRotate(90f); matrix.postScale(-1f, 1f) }
        ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
        ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.postRotate(270f); matrix.postScale(-1f, 1f) }
        ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
    }
    // Applies the matrix with filtering. After a 90 or 270 degree turn, width and height swap, so
    // the size limit below is measured on the turned image.
    val oriented = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    // The factor never exceeds 1, so small images are never enlarged. For example, 1500x1000 gives
    // 1000/1500 ≈ 0.667 and becomes 1000x666. coerceAtLeast keeps very thin images from reaching a
    // zero dimension.
    val scale = minOf(1.0, 1000.0 / maxOf(oriented.width, oriented.height))
    val bitmap = Bitmap.createScaledBitmap(oriented, (oriented.width * scale).toInt().coerceAtLeast(1), (oriented.height * scale).toInt().coerceAtLeast(1), true)
    val out = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out)
    // The JPEG at quality 75 must be under 600,000 bytes, otherwise require throws instead of
    // returning an oversized data URI.
    require(out.size() < 600_000)
    "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}

@Composable
fun Input(label: String, fields: MutableMap<String, String>, key: String, number: Boolean = false, multi: Boolean = false, placeholder: String = "") {
    var focused by remember { mutableStateOf(false) }
    val value = fields[key].orEmpty()
    // A blank value is never invalid, so empty optional fields show no error. Otherwise the value
    // is flagged when it does not parse, is NaN or infinite, or is negative.
    val invalid = number && value.isNotBlank() && digits(value).toDoubleOrNull().let { it == null || !it.isFinite() || it < 0 }
    val containerColor by animateColorAsState(
        Color(if (focused) 0xFFFFFFFF else 0xFFF7F9FC),
        label = "field-focus"
    )
    OutlinedTextField(
        value = value,
        onValueChange = {
            fields[key] = if (number) digits(it).take(24) else it.take(4_000)
        },
        modifier = Modifier.fillMaxWidth().onFocusChanged { focused = it.isFocused }.animateContentSize(),
        label = { Text(label, fontSize = 12.sp) },
        placeholder = { Text(placeholder) },
        leadingIcon = {
            if (key in setOf("mileage", "nextKm", "cost", "title", "liters")) {
                // Only the five listed keys get a leading icon, and mileage and nextKm share the
                // same one.
                Icon(
                    when (key) {
                        "liters" -> Icons.Rounded.LocalGasStation
                        "nextKm" -> Icons.Rounded.Speed
                        "cost" -> Icons.Rounded.Payments
                        "mileage" -> Icons.Rounded.Speed
                        else -> Icons.Rounded.EditNote
                    },
                    null,
                    Modifier.size(20.dp),
                    tint = muted
                )
            }
        },
        trailingIcon = {
            if (value.isNotBlank() && !invalid) {
                // The check mark appears only for a non-blank value that passed the number test
                // above. Text fields are never invalid, so any non-blank text shows it.
                Icon(
                    Icons.Rounded.CheckCircle,
                    null,
                    Modifier.size(19.dp),
                    tint = accent
                )
            }
        },
        isError = invalid,
        keyboardOptions = KeyboardOptions(keyboardType = if (number) KeyboardType.Decimal else KeyboardType.Text),
        singleLine = !multi, minLines = if (multi) 3 else 1,
        shape = RoundedCornerShape(16.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = containerColor,
            unfocusedContainerColor = containerColor,
            focusedBorderColor = accent, unfocusedBorderColor = line
        ),
        supportingText = {
            if (invalid) {
                Text("عدد معتبر و مثبت وارد کن")
            } else if (key == "cost" && value.isNotBlank()) {
                // For cost, echoes the amount through money, falling back to 0.0 when the text
                // does not parse.
                Text(money(digits(value).toDoubleOrNull() ?: 0.0), fontSize = 11.sp)
            }
        }
    )
}

/**
 * Keeps two values apart: the raw text being typed, held in remembered and mirrored into rawDates
 * when given, and the stored value in fields. The stored value is the parsed date, an empty
 * string, or the sentinel "INVALID".
 */
@Composable
fun DateInput(label: String, fields: MutableMap<String, String>, key: String, rawDates: MutableMap<String, String>? = null) {
    // Keyed on key, so switching fields resets the text. A raw entry saved in rawDates wins over
    // the display form of the stored value.
    val remembered = remember(key) { mutableStateOf(rawDates?.get(key) ?: PersianDate.display(fields[key].orEmpty())) }
    val invalid = remember(key) { mutableStateOf(fields[key] == "INVALID") }
    // Runs whenever fields[key] changes, including changes made outside this field. For any value
    // other than the sentinel, it replaces the text with the display form. After a valid entry,
    // this rewrites what was typed into that form.
    LaunchedEffect(fields[key]) {
        if (fields[key] != "INVALID") {
            remembered.value = PersianDate.display(fields[key].orEmpty())
            rawDates?.put(key, remembered.value)
            invalid.value = false
        }
    }
    // A blank entry stores an empty string and shows no error. Non-blank text that
    // PersianDate.parse rejects stores "INVALID" and raises the error.
    OutlinedTextField(
        value = remembered.value,
        onValueChange = {
            remembered.value = it
            rawDates?.put(key, it)
            val parsed = PersianDate.parse(it)
            invalid.value = it.isNotBlank() && parsed == null
            fields[key] = if (it.isBlank()) "" else parsed ?: "INVALID"
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("$label (شمسی)", fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        placeholder = { Text("1403/01/01") },
        leadingIcon = { Icon(Icons.Rounded.CalendarMonth, null) },
        trailingIcon = {
            if (remembered.value.isNotBlank()) {
                // Clearing resets the text, the raw copy, the error flag and the stored value
                // together, so none of them is left stale.
                IconButton({
                    remembered.value = ""
                    rawDates?.put(key, "")
                    invalid.value = false
                    fields[key] = ""
                }) { Icon(Icons.Rounded.Close, null) }
            } else DateInputTodayButton(fields, key, remembered, rawDates, invalid)
        },
        supportingText = { if (invalid.value) Text("به صورت سال/ماه/روز وارد کنید") },
        isError = invalid.value,
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
        colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = Color.White, unfocusedContainerColor = Color(0xFFF7F9FC), unfocusedBorderColor = line)
    )
}

@Composable
fun LegacyRecordForm(kind: String, record: Record?, json: JSONObject?, vm: CarViewModel, onSave: (String, JSONObject) -> Unit, onDelete: () -> Unit) {
    // The concierge's review hands over {"vehicle": {...}}; its fields prefill the car form.
    val fields = formFields(kind, record, json?.optJSONObject("vehicle") ?: json, vm)
    // Not keyed on the record, unlike message, proposal and the selections below. Those are keyed
    // on record?.id and start over when another record is opened.
    val error = remember { mutableStateOf("") }
    val transcript = remember { mutableStateOf("") }; var speech by transcript
    val context = LocalContext.current
    val user = vm.repo.user.collectAsState()
    val message = remember(record?.id) { mutableStateOf("") }
    val proposalState = remember(record?.id) { mutableStateOf<JSONObject?>(null) }; var proposal by proposalState
    val selectedSuggestions = remember(record?.id) { mutableStateMapOf<String, Boolean>() }
    val imageAvailableState = remember { mutableStateOf(false) }; var imageAvailable by imageAvailableState
    // Image features are only offered for signed-in users editing a car
    LaunchedEffect(user.value.optString("id")) {
        // Cleared first so that a previous user's flag does not carry over. Guests and non-car
        // kinds skip the request, and a failed call leaves it false.
        imageAvailable = false
        if (kind != "car" || vm.repo.space.value == "guest") return@LaunchedEffect
        runCatching { vm.repo.api.call("/v1/features") }.onSuccess { imageAvailable = it.optBoolean("car_image") }
    }

    // The picker returns null when cancelled, and nothing is stored then.
    val photo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) vm.run { storeLegacyPhoto(fields, context, uri) }
    }
    val voice = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r: ActivityResult ->
        if (r.resultCode == Activity.RESULT_OK) {
            // Only the first recognition result is used. It replaces the note outright, and the
            // title is filled only when it is still blank.
            speech = r.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull().orEmpty()
            if (speech.isNotBlank()) {
                fields["note"] = speech
                if (fields["title"].isNullOrBlank()) fields["title"] = "سرویس ثبت\u200cشده با صدا"
            }
        }
    }
    // The page holds the fields by kind, the assistant, photo, validation and delete; the dialog
    // below applies the car assistant's proposal.
    Page { LegacyRecordFormPage(record, kind, vm, fields, onSave, onDelete, message, selectedSuggestions, proposalState, voice, photo, transcript, user, imageAvailableState, error)(this) }
    // Copied into a local val so the null check holds for the dialog body below.
    val suggestion = proposal
    if (suggestion != null) {
        val labels = mapOf(
            "title" to "نام نمایشی",
            "brand" to "برند",
            "model" to "مدل و تیپ",
            "year" to "سال ساخت",
            "color" to "رنگ",
            "mileage" to "کیلومتر"
        )
        AlertDialog(
            onDismissRequest = { proposal = null },
            confirmButton = {
                TextButton({
                    // Only rows that are ticked and non-null are applied. toString turns JSON
                    // numbers into text, so a year of 2019 becomes "2019" in the form.
                    for (name in labels.keys) {
                        if (selectedSuggestions[name] == true && !suggestion.isNull(name)) fields[name] = suggestion.get(name).toString()
                    }
                    proposal = null
                }) { Text("اعمال") }
            },
            dismissButton = { TextButton({ proposal = null }) { Text("انصراف") } },
            title = { Text("پیشنهاد مشخصات") },
            text = {
                Column {
                    Small("موارد دلخواه را انتخاب کن. برای جایگزینی اطلاعات فعلی هم باید تیک بزنی.")
                    for ((name, label) in labels) {
                        // Keys missing from the proposal, or null in it, get no row, so they
                        // cannot be ticked or applied.
                        if (suggestion.has(name) && !suggestion.isNull(name)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Checkbox(selectedSuggestions[name] == true, { selectedSuggestions[name] = it })
                                Column {
                                    Text(label)
                                    Text(suggestion.optString(name), style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                }
            }
        )
    }
}

// Sends text and/or an image to the assistant and copies the recognised fields into the form
internal fun legacyRecordFormExtract(vm: CarViewModel, fields: MutableMap<String, String>, task: String, image: String? = null, text: String = "") {
    // Guests are sent to login and no request is made.
    if (vm.repo.space.value == "guest") {
        vm.showLogin()
        return
    }
    vm.run {
        val body = JSONObject().put("task", task).put("message", text)
        if (image != null) body.put("image", image)
        // getJSONObject throws when the reply has no "extracted" object, and then no fields are
        // touched.
        val extracted = vm.repo.api.call("/v1/assistant", "POST", body).getJSONObject("extracted")
        // Keys outside this set are ignored. Unlike the car proposal dialog, allowed non-null keys
        // overwrite existing values without asking.
        val allowed = setOf("title", "date", "mileage", "cost", "note", "company", "policy", "expiry", "financial", "bodily", "driver", "insured", "franchise", "extra")
        for (name in extracted.keys()) {
            if (name in allowed && !extracted.isNull(name)) fields[name] = extracted.get(name).toString()
        }
        vm.status = "اطلاعات پیشنهادی وارد شد؛ تاریخ\u200cها و مبلغ\u200cها را قبل از ذخیره بررسی کنید"
    }
}

@Composable
fun TripScreen(car: Record, old: Record?, vm: CarViewModel) {
    val rows by vm.rows.collectAsState()
    // These strings are also the keys of the saved checks object. Renaming an item therefore loses
    // its saved tick, which then starts unticked.
    val items = listOf("لاستیک‌ها و باد زاپاس", "روغن و مایعات طبق دفترچه", "بررسی ترمز توسط فرد متخصص", "چراغ‌ها و برف‌پاک‌کن", "مدارک خودرو و گواهینامه", "اعتبار بیمه‌ها", "ابزار و تجهیزات ضروری")
    // Reseeded, with the destination and distance, when the car or the stored trip payload
    // changes. Items missing from the saved checks start unticked.
    val checks = remember(car.id, old?.payload) {
        mutableStateMapOf<String, Boolean>().apply {
            items.forEach { put(it, old?.json()?.optJSONObject("checks")?.optBoolean(it) == true) }
        }
    }
    val destination = remember(car.id, old?.payload) { mutableStateOf(old?.text("destination").orEmpty()) }
    val distance = remember(car.id, old?.payload) { mutableStateOf(old?.text("distanceKm").orEmpty()) }
    // Not keyed on the car, so a previous validation message stays until the next save attempt.
    val error = remember { mutableStateOf("") }
    Page {
        RoadHeader("قبل از حرکت، یک مرور کوتاه", "برای سفر آماده شو؛ مرحله‌به‌مرحله", RoadScene.TRIP)
        Panel {
            TripSectionContent(checks, items)
        }
        OutlinedTextField(
            destination.value,
            { destination.value = it },
            Modifier.fillMaxWidth(),
            label = { Text("مقصد") }
        )
        OutlinedTextField(
            distance.value,
            {
                distance.value = digits(
                    it
                )
            },
            Modifier.fillMaxWidth(),
            label = { Text("مسافت کل سفر (کیلومتر)") },
            singleLine = true
        )
        // Recomputed on every recomposition. Blank or unparsable distance is passed as null.
        TripReadinessCard(reviewTrip(car, rows, distance.value.toDoubleOrNull(), checks.toMap()))
        if (error.value.isNotBlank()) Small(error.value)
        Panel {
            items.forEach { item ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checks[item] == true, { checks[item] = it })
                    Text(item)
                }
            }
        }
        Primary(
            "ذخیره\u0654 چک\u200cلیست",
            Icons.Rounded.Check) {
                // A blank distance is allowed and saved as null. Otherwise it must be finite,
                // above 0 and at most 100,000. For example, "0" is rejected and "100000" is
                // accepted.
                if (distance.value.isNotBlank()) {
                    val km = distance.value.toDoubleOrNull()
                    if (km == null) {
                        error.value = "مسافت کل سفر باید عددی بین صفر و ۱۰۰٬۰۰۰ باشد"
                        return@Primary
                    }
                    if (!km.isFinite() || km <= 0 || km > 100_000) {
                        error.value = "مسافت کل سفر باید عددی بین صفر و ۱۰۰٬۰۰۰ باشد"
                        return@Primary
                    }
                }
                error.value = ""
                vm.run {
                    // The distance is parsed again here. It has already passed the check above, so
                    // it is either null or within range.
                    vm.saveTrip(car, checks, old, destination.value, distance.value.toDoubleOrNull())
                }
            }
        // Unticks every item but keeps the destination and distance.
        TextButton(
            onClick = { items.forEach { checks[it] = false } }
        ) {
            Text("پاک کردن")
        }
    }
}

/**
 * Saves the trip checklist as the car's "trip" record: checks {item: ticked}, destination and
 * distanceKm (left out when null). Editing an old trip keeps its id.
 */
suspend fun CarViewModel.saveTrip(car: Record, checks: Map<String, Boolean>, old: Record?, destination: String, distanceKm: Double?) {
    // The destination is stored trimmed, and every item appears in checks with its current tick.
    val json = JSONObject().put("checks", JSONObject(checks.toMap())).put("destination", destination.trim())
    // A null distance leaves the key out rather than storing null.
    distanceKm?.let { json.put("distanceKm", it) }
    save("trip", car.id, json, old)
    // The status is set only after save returns, so a save that throws leaves the previous status.
    status = "چک\u200cلیست سفر ذخیره شد"
}
