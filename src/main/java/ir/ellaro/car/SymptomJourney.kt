/*
 * Guides the user through a three-step symptom form for one car and turns the answers into a JSON
 * draft. SymptomJourney keeps the part, symptom, condition, note and step index in saveable state.
 * Step 0 sets the part and moves on. Step 1 collects the symptom and the condition. Step 2 builds
 * the draft with symptomDraft and hands it to onSave, or hands it to onAssistant as prompt text.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Chat
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.BatteryChargingFull
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.HelpOutline
import androidx.compose.material.icons.rounded.ReportProblem
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.TireRepair
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import java.time.LocalDate

/**
 * The title joins part and symptom with a middle dot, so part A and symptom B give "A · B". The
 * date is today's local date in ISO yyyy-MM-dd form. The free-text line is added only when note is
 * not blank, so a whitespace-only note adds no trailing line.
 */
fun symptomDraft(part: String, symptom: String, condition: String, note: String) = JSONObject()
    .put("title", "$part · $symptom")
    .put("date", LocalDate.now().toString())
    .put("note", "بخش: $part\nنشانه: $symptom\nشرایط بروز: $condition${if (note.isBlank()) "" else "\nتوضیح: $note"}")

@Composable
fun SymptomJourney(car: Record, onSave: (JSONObject) -> Unit, onAssistant: (String) -> Unit) {
    // Every field is keyed on car.id, so opening another record resets all five values instead of
    // carrying over a half-filled form.
    var part by rememberSaveable(car.id) { mutableStateOf("") }
    var symptom by rememberSaveable(car.id) { mutableStateOf("") }
    var condition by rememberSaveable(car.id) { mutableStateOf("") }
    var note by rememberSaveable(car.id) { mutableStateOf("") }
    var step by rememberSaveable(car.id) { mutableIntStateOf(0) }
    // These are six label and icon pairs, which chunked(2) below lays out as three rows of two
    // cards.
    val parts = listOf("موتور" to Icons.Rounded.Settings, "چرخ و لاستیک" to Icons.Rounded.TireRepair, "ترمز" to Icons.Rounded.ReportProblem, "باتری و برق" to Icons.Rounded.BatteryChargingFull, "بدنه و کابین" to Icons.Rounded.DirectionsCar, "مطمئن نیستم" to Icons.Rounded.HelpOutline)
    // Steps: 0 picks the part, 1 the symptom and condition, 2 reviews and saves.
    key(step) {
        // Because the page sits inside key(step), any state remembered inside Page starts over on
        // each step change.
        Page {
            Surface(shape = RoundedCornerShape(25.dp), color = ink) { Text("${fa(step + 1)} / ${fa(3)}", Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = Color.White) }
            Small("مرحله\u0654 ${fa(step + 1)} از ۳ · ${car.text("title")}")
            when (step) {
                0 -> {
                    Heading("مشکل را کجا احساس می‌کنی؟")
                    // Tapping a card records the part and advances in one click. weight(1f) splits
                    // each row evenly between its two cards.
                    parts.chunked(2).forEach { row -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) { row.forEach { (item, icon) -> Surface(onClick = { part = item; step = 1 }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(19.dp), color = Color.White) { Column(Modifier.padding(14.dp)) { Icon(icon, null); Text(item) } } } } }
                }
                1 -> {
                    Heading("چه نشانه‌ای می‌بینی؟")
                    // A click only ever selects, so clicking the chip that is already selected
                    // leaves it selected, and one symptom is held at a time.
                    listOf("صدای غیرعادی", "لرزش", "چراغ هشدار", "نشتی یا بو", "ضعف عملکرد", "نشانه\u0654 دیگر").forEach { value -> FilterChip(selected = symptom == value, onClick = { symptom = value }, label = { Text(value) }) }
                    Heading("چه زمانی اتفاق می‌افتد؟")
                    listOf("هنگام روشن کردن", "حین حرکت", "هنگام ترمز", "در حالت توقف", "همیشه یا نامشخص").forEach { value -> FilterChip(selected = condition == value, onClick = { condition = value }, label = { Text(value) }) }
                    // The third argument is true only once both a symptom and a condition are
                    // chosen.
                    Primary("مرور نشانه‌ها", null, symptom.isNotBlank() && condition.isNotBlank()) { step = 2 }
                }
                else -> {
                    Panel { Heading(part); Small("$symptom · $condition") }
                    // Every edit keeps just the first 2000 characters, so longer pasted text is
                    // truncated rather than rejected.
                    OutlinedTextField(note, { note = it.take(2000) }, modifier = Modifier.fillMaxWidth(), label = { Text("توضیح") }, minLines = 3, shape = RoundedCornerShape(17.dp))
                    // The draft is built at click time, so its date is the day of saving, not the
                    // day the form was started.
                    Primary("ادامه برای ثبت در پرونده", Icons.Rounded.Save) { onSave(symptomDraft(part, symptom, condition, note)) }
                    // The assistant receives only the car title and the draft's note inside the
                    // prompt. The draft's title and date are dropped.
                    OutlinedButton(onClick = { val draft = symptomDraft(part, symptom, condition, note); onAssistant("برای ${car.text("title")} این نشانه‌ها را دارم:\n${draft.optString("note")}\nبرای مرتب کردن علل احتمالی و قدم بعدی چند سؤال لازم بپرس؛ تشخیص قطعی نده.") }, modifier = Modifier.fillMaxWidth()) { Icon(Icons.AutoMirrored.Rounded.Chat, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text("از دستیار هوشمند برای مرتب کردن علل کمک بگیر") }
                    Small("پیام ابتدا پیش‌نویس می‌شود؛ بدون انتخاب ارسال، درخواست هوش مصنوعی فرستاده نمی‌شود.")
                }
            }
            // Going back only decrements step. Earlier choices remain in state and still show as
            // selected.
            if (step > 0) TextButton(onClick = { step-- }) { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null); Text("مرحله\u0654 قبلی") }
            Small("اگر خودرو دود، بوی سوخت، داغی شدید یا اختلال ترمز دارد، در محل امن توقف کن و کمک تخصصی بگیر. این راهنما تشخیص فنی نیست.")
        }
    }
}
