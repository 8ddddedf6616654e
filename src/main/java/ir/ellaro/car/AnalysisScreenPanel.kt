/*
 * Renders the car analysis route: with no car it offers the way to add one, otherwise a symptom
 * form whose consent-gated button sends a request. The request gets the error and result states,
 * which the outer screen shows below the form. The report text is read as a JSON object and laid
 * out part by part, or shown as raw text when it does not parse.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Insights
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONArray
import org.json.JSONObject

/** Route "analysis": the report for the chosen car, or the way to add one when there is none. */
@Composable
fun AnalysisScreen(car: Record?, vm: CarViewModel, onAdd: () -> Unit) {
    val user = vm.repo.user.collectAsState(); val rows by vm.rows.collectAsState()
    // Keyed on the car, so another car starts with its own form and no earlier report.
    val symptoms = rememberSaveable(car?.id) { mutableStateOf("") }; val consent = rememberSaveable(car?.id) { mutableStateOf(false) }
    // Unlike the other states, the error is only remembered and not saved, so it is lost when
    // state is restored while the form and the report survive.
    val resultText = rememberSaveable(car?.id) { mutableStateOf("") }; val error = remember(car?.id) { mutableStateOf("") }
    Page {
        RoadHeader("تحلیل خودرو", "مرور سوابق و قدم بعدی، با اجازهٔ تو", RoadScene.ANALYSIS)
        if (car == null) AnalysisPanel(onAdd, vm)(this) else AnalysisScreen(vm, car, user, rows, symptoms, consent, resultText, error)
        if (error.value.isNotBlank()) RoadNotice(error.value, urgent = true)
        if (resultText.value.isNotBlank()) AnalysisReport(resultText.value)
    }
}

// Persian headings of the report's parts; a part the server adds later shows under its own key.
private val analysisLabels = mapOf("summary" to "خلاصه", "urgency" to "فوریت", "findings" to "یافته‌ها", "next_steps" to "قدم‌های بعدی", "questions" to "سؤال‌هایی برای دقیق‌تر شدن", "disclaimer" to "یادداشت")

/** The analysis object as text: each part under its heading, lists as bullets. */
@Composable
private fun AnalysisReport(text: String) {
    // Text that is not a JSON object falls back to plain display below; keying on the text means
    // each report is parsed once.
    val report = remember(text) { runCatching { JSONObject(text) }.getOrNull() }
    Panel(ice) {
        Heading("گزارش تحلیل")
        if (report == null) Text(text, lineHeight = 24.sp)
        else report.keys().asSequence().toList().forEach { key ->
            val value = report.opt(key)
            // Array items become bullets, with an object item shown by its title or else its whole
            // JSON, so [{"title":"ترمز"}, ""] gives the single line "• ترمز"; a null or blank
            // scalar yields no line.
            val lines = if (value is JSONArray) (0 until value.length()).map { i -> value.opt(i).let { if (it is JSONObject) it.optString("title", it.toString()) else it.toString() } }.filter { it.isNotBlank() }.map { "• $it" } else listOfNotNull(value?.takeIf { it != JSONObject.NULL }?.toString()?.takeIf { it.isNotBlank() })
            // A part that yields no lines gets no heading either.
            if (lines.isNotEmpty()) { Text(analysisLabels[key] ?: key, fontWeight = FontWeight.Bold, fontSize = 13.sp); lines.forEach { Text(it, lineHeight = 24.sp, fontSize = 13.sp) } }
        }
    }
}

@Composable
internal fun ColumnScope.AnalysisScreen(
    vm: CarViewModel,
    car: Record,
    user: State<JSONObject>,
    rows: List<Record>,
    symptoms: MutableState<String>,
    consent: MutableState<Boolean>,
    resultText: MutableState<String>,
    error: MutableState<String>
) {
    Heading(car.text("title"))
    // Blank parts are dropped, so a car with a year but no mileage shows only the year, with no
    // separator.
    Small(
        listOf(car.text("year"), car.number("mileage")?.let { "${fa(it.toLong())} کیلومتر" }.orEmpty())
            .filter { it.isNotBlank() }
            .joinToString(" · ")
    )
    // Input is cut to 4000 characters, so a longer paste is truncated.
    OutlinedTextField(
        value = symptoms.value,
        onValueChange = { symptoms.value = it.take(4000) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("علائم و توضیحات") },
        placeholder = { Text("مثلاً صدای غیرعادی هنگام ترمز") },
        minLines = 3,
        shape = RoundedCornerShape(18.dp)
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = consent.value, onCheckedChange = { consent.value = it }, enabled = !vm.busy)
        Text(
            "اجازه می‌دهم مشخصات و سوابق این خودرو برای تحلیل به سرویس هوش مصنوعی ارسال شود.",
            Modifier.weight(1f),
            fontSize = 11.sp
        )
    }
    Small("پلاک، شماره بیمه‌نامه و عکس سوابق در این تحلیل ارسال نمی‌شود. هر اجرا یک درخواست از سهمیهٔ روزانه مصرف می‌کند.")
    // The button is enabled only when consent is given and no work is in progress.
    Primary(
        if (vm.busy) "در حال بررسی اطلاعات…" else "ساخت گزارش تحلیل",
        Icons.Rounded.Insights,
        consent.value && !vm.busy
    ) {
        // A blank user id means no one is signed in, so login is asked for instead of sending the
        // request.
        if (user.value.optString("id").isBlank()) {
            vm.showLogin()
        } else {
            // The earlier error is cleared first so it does not linger beside a new result.
            vm.run {
                error.value = ""
                AnalysisRequest(car, rows, vm, this@AnalysisScreen, error, symptoms, resultText)()
            }
        }
    }
}
