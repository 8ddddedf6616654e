/*
 * Collects a car question in three steps (topic, condition, free-text detail) inside a collapsible
 * panel, then turns the answers into one chat prompt. RoadGuidedIntake keeps its state in
 * rememberSaveable, so it survives recreation. On the last step it calls intakeMessage and passes
 * the result to onPrompt, then resets the flow.
 */
package ir.ellaro.car

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Route
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Maps path to a subject line. Any path other than "noise" or "warning" gets the trip subject.
 * Condition is inserted as given, even when empty, and a blank detail is replaced by a fallback
 * sentence.
 */
fun intakeMessage(path: String, condition: String, detail: String): String {
    val subject = when (path) {
        "noise" -> "صدای غیرعادی خودرو"
        "warning" -> "چراغ هشدار خودرو"
        else -> "آماده‌سازی خودرو پیش از سفر"
    }
    return "موضوع: $subject\nشرایط: $condition\nتوضیح من: ${detail.trim().ifBlank { "توضیح بیشتری ندارم" }}\nبرای بررسی اولیه، ابتدا موارد مبهم را بپرس و اقدام‌های لازم را با توجه به اطلاعات موجود بگو؛ تشخیص قطعی نده."
}

@Composable
fun RoadGuidedIntake(onPrompt: (String) -> Unit) {
    var open by rememberSaveable { mutableStateOf(false) }
    // Defaults to "noise", so the first chip is selected before the user picks one.
    var path by rememberSaveable { mutableStateOf("noise") }
    // Step 0 picks the topic, step 1 picks the condition, and step 2 or higher is the detail page.
    var step by rememberSaveable { mutableIntStateOf(0) }
    var condition by rememberSaveable { mutableStateOf("") }
    var detail by rememberSaveable { mutableStateOf("") }

    Panel(Color.White) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(Icons.Rounded.Route, null, tint = accent)
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) { Text("از کجا توضیح بدهم؟", fontSize = 15.sp, fontWeight = FontWeight.Bold); Small("پرسشت را قدم‌به‌قدم آماده کن") }
            TextButton({ open = !open }) { Text(if (open) "بستن" else "شروع") }
        }
        // animateContentSize smooths the height change when switching between steps of different
        // lengths.
        if (open) Column(Modifier.animateContentSize(), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            // Shows a one-based position, so step 0 shows as 1 of 3.
            RoadStepProgress(step + 1, 3, "آماده‌کردن پرسش")
            when (step) {
                // Choosing a topic clears condition, because each path offers its own option list
                // and an old answer would not match it.
                0 -> { Text("موضوع را انتخاب کن", fontSize = 14.sp, fontWeight = FontWeight.Bold); listOf("noise" to "صدای غیرعادی", "warning" to "چراغ هشدار", "trip" to "پیش از سفر").forEach { (k, label) -> FilterChip(path == k, { path = k; condition = "" }, { Text(label) }, modifier = Modifier.fillMaxWidth()) } }
                1 -> {
                    Text(if (path == "noise") "صدا چه زمانی شنیده می‌شود؟" else if (path == "warning") "چراغ چه وضعیتی دارد؟" else "چه سفری در پیش داری؟", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    // Any path other than "noise" or "warning" falls through to the trip options.
                    val options = if (path == "noise") listOf("هنگام روشن‌کردن", "هنگام حرکت", "هنگام ترمز", "هنوز مطمئن نیستم") else if (path == "warning") listOf("ثابت روشن است", "چشمک می‌زند", "گاهی روشن می‌شود", "نام چراغ را نمی‌دانم") else listOf("مسیر شهری", "سفر جاده‌ای", "مسیر طولانی یا کوهستانی", "هنوز مشخص نیست")
                    options.forEach { FilterChip(condition == it, { condition = it }, { Text(it) }, modifier = Modifier.fillMaxWidth()) }
                }
                else -> {
                    Text("چه جزئیات دیگری داری؟", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    // take(1500) also truncates a long paste, not just typed characters.
                    OutlinedTextField(detail, { detail = it.take(1500) }, Modifier.fillMaxWidth(), label = { Text("جزئیات مورد نظر") }, placeholder = { Text(if (path == "noise") "صدای غیرعادی" else if (path == "warning") "چراغ هشدار" else "پیش از سفر") }, minLines = 3)
                    Small("پیام فقط در کادر گفت‌وگو قرار می‌گیرد؛ ارسال با توست.")
                }
            }
            // Only step 1 blocks Next until a condition is picked. On the final step the prompt is
            // sent, then open, step, condition and detail are reset, but path is kept for next
            // time.
            Primary(if (step < 2) "مرحلهٔ بعد" else "آماده‌کردن پیام", Icons.Rounded.AutoAwesome, enabled = step != 1 || condition.isNotBlank()) { if (step < 2) step++ else { onPrompt(intakeMessage(path, condition, detail)); open = false; step = 0; condition = ""; detail = "" } }
            // Going back keeps the chosen condition and detail, so they reappear if the user moves
            // forward again.
            if (step > 0) TextButton({ step-- }) { Text("بازگشت") }
        }
    }
}
