/*
 * Runs a three-step interview for a vehicle's description, year, color and mileage. Answers live
 * in a state map keyed by field name. That map is loaded from and saved to private shared
 * preferences under the current space's name, so each space keeps its own draft. Step, error and
 * the assistant switch reset when the space changes. The last step builds a JSON vehicle, can add
 * to it from the assistant endpoint, clears the stored draft and passes the vehicle to onReview.
 */
package ir.ellaro.car

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import org.json.JSONObject

@Composable
fun VehicleConcierge(
    vm: CarViewModel,
    onReview: (JSONObject) -> Unit,
    onManual: () -> Unit,
) {
    val context = LocalContext.current
    val spaceState = vm.repo.space.collectAsState()
    val space by spaceState
    val preferences = context.getSharedPreferences("vehicle-interview", Context.MODE_PRIVATE)
    // A change of space starts the interview again with that space's own draft.
    val interviewSpace = space
    val fields = remember(interviewSpace) {
        mutableStateMapOf<String, String>().apply {
            runCatching {
                // Reads this space's saved draft, defaulting to an empty object. runCatching keeps
                // a malformed stored value from crashing the screen and keeps any keys put before
                // the failure.
                val saved = JSONObject(preferences.getString(interviewSpace, "{}")!!)
                for (key in saved.keys()) put(key, saved.getString(key))
            }
        }
    }
    var step by remember(space) { mutableIntStateOf(0) }
    // Guests start with useAi off; on, the last step asks the assistant to draft the specs.
    val useAi = remember(space) { mutableStateOf(space != "guest") }
    var error by remember(space) { mutableStateOf("") }
    val questions = listOf("ماشینت چیه؟", "کمی بیشتر آشنا بشیم.", "تا اینجا چقدر رفته؟")
    val help = listOf(
        "برند، مدل و تیپ را با زبان خودت بگو.",
        "سال ساخت و رنگ را بنویس؛ هر کدام را نمی‌دانی خالی بگذار.",
        "آخرین عدد کیلومترشمار را وارد کن تا موعدها دقیق‌تر باشند.",
    )
    Page {
        RoadHeader("سلام، من همراه خودروتم.", "با چند سؤال، گاراژت را می‌سازیم.", RoadScene.GARAGE)
        // step runs from 0 to 2, so the progress shows 1 to 3 of 3, and step indexes both the
        // questions and help lists.
        RoadStepProgress(step + 1, 3, "معرفی خودرو")
        // The lambda renders index, not step, so the outgoing screen keeps its own question while
        // the transition runs.
        AnimatedContent(step, label = "vehicle-question") { index ->
            // Each answer is stored and the whole draft saved through vehicleConciergeUpdate.
            VehicleConciergeStep(help, fields, preferences, questions, interviewSpace, vm, useAi, spaceState, index)
        }
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        Primary(
            text = when {
                step < 2 -> "ادامه"
                useAi.value -> "ساخت پیش‌نویس با دستیار"
                else -> "بررسی مشخصات"
            },
            icon = Icons.Rounded.ArrowBack,
            enabled = !vm.busy,
        ) {
            error = ""
            when {
                // Only the first step is checked: a missing or blank description shows the error
                // and keeps the step, while later steps advance even with empty fields.
                step == 0 && fields["description"].isNullOrBlank() -> error = "اول نام ماشینت را بنویس."
                step < 2 -> step += 1
                else -> vm.run {
                    // Year and mileage are kept only when they parse as whole numbers, so "12000"
                    // becomes 12000 while "12,000" is dropped. A blank color is dropped, and a
                    // missing description becomes "".
                    val vehicle = JSONObject().apply {
                        put("description", fields["description"].orEmpty())
                        fields["year"]?.toIntOrNull()?.let { put("year", it) }
                        fields["color"]?.takeIf { it.isNotBlank() }?.let { put("color", it) }
                        // For example, if the user typed year 2020 and the assistant extracts year
                        // 2019 and color null, the merge keeps 2020 and skips color.
                        fields["mileage"]?.toIntOrNull()?.let { put("mileage", it) }
                    }
                    // With the assistant on, the description becomes suggested specs for the review;
                    // the user's own answers win over its guesses.
                    if (useAi.value) vm.repo.api.call("/v1/assistant", "POST", JSONObject().put("task", "vehicle").put("message", vehicle.getString("description")))
                        .getJSONObject("extracted").let { s -> for (key in s.keys()) if (!s.isNull(key) && !vehicle.has(key)) vehicle.put(key, s.get(key)) }
                    // The answers now live in the review, so the next interview starts afresh.
                    preferences.edit().remove(interviewSpace).apply()
                    // Clearing the draft and calling onReview both come after the assistant call,
                    // so if that call throws, the saved answers remain.
                    onReview(JSONObject().put("vehicle", vehicle))
                }
            }
        }
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            if (step > 0) {
                // Back appears only after the first step, and every button here is disabled while
                // vm.busy is true.
                TextButton({ step -= 1; error = "" }, enabled = !vm.busy) { Text("قبلی") }
            }
            TextButton(onManual, enabled = !vm.busy) { Text("افزودن دستی") }
        }
        Small("پیش‌نویس این گفت‌وگو روی همین گوشی می‌ماند؛ ثبت نهایی فقط با تأیید تو انجام می‌شود.")
    }
}
