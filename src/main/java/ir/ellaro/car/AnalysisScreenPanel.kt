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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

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
    // Blank parts are dropped so a missing year or mileage leaves no stray separator. Mileage is
    // cut to a whole number before formatting, e.g. 120000.7 becomes 120000.
    Small(
        listOf(car.text("year"), car.number("mileage")?.let { "${fa(it.toLong())} کیلومتر" }.orEmpty())
            .filter { it.isNotBlank() }
            .joinToString(" · ")
    )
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
        // Consent is locked while a request runs, so it cannot be withdrawn mid-analysis.
        Checkbox(checked = consent.value, onCheckedChange = { consent.value = it }, enabled = !vm.busy)
        Text(
            "اجازه می‌دهم مشخصات و سوابق این خودرو برای تحلیل به سرویس هوش مصنوعی ارسال شود.",
            Modifier.weight(1f),
            fontSize = 11.sp
        )
    }
    Small("پلاک، شماره بیمه‌نامه و عکس سوابق در این تحلیل ارسال نمی‌شود. هر اجرا یک درخواست از سهمیهٔ روزانه مصرف می‌کند.")
    // Enabled only with consent given and no request in progress.
    Primary(
        if (vm.busy) "در حال بررسی اطلاعات…" else "ساخت گزارش تحلیل",
        Icons.Rounded.Insights,
        consent.value && !vm.busy
    ) {
        // optString gives "" for a missing id, so a signed-out user is sent to login instead.
        if (user.value.optString("id").isBlank()) {
            vm.showLogin()
        } else {
            vm.run {
                // Clear the previous failure before a new attempt.
                error.value = ""
                resultText.value = vm.repo.analyze(car, rows, symptoms.value)
            }
        }
    }
}
