/*
 * Renders the car interview's input steps and keeps their answers saved. Each step shows an icon,
 * a question and a description picked by index, followed by that step's fields. Every edit goes
 * through vehicleConciergeUpdate, which writes the value into the shared fields map and saves the
 * whole map as JSON in preferences under the interview space. AssistantDraftSwitch, shown on step
 * 2, lets a signed-in user choose assistant drafting and sends a guest to the login instead.
 */
package ir.ellaro.car

import android.content.SharedPreferences
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Renders one interview step as AnimatedContent content; index picks the step, and questions and
 * descriptions must each hold at least index + 1 entries.
 */
@Composable
internal fun AnimatedContentScope.VehicleConciergeStep(
    descriptions: List<String>,
    fields: SnapshotStateMap<String, String>,
    prefs: SharedPreferences,
    questions: List<String>,
    interviewSpace: String,
    vm: CarViewModel,
    useAI: MutableState<Boolean>,
    space: State<String>,
    index: Int,
) {
        // Fixed 14 dp gaps separate the header row, the description and the step's inputs.
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A circular badge holding the car emoji sits beside the question.
                Surface(
                    shape = CircleShape,
                    color = ink,
                    content = { Text("🚗") },
                )
                Text(questions[index], fontSize = 26.sp, fontWeight = FontWeight.Bold)
            }
            Text(descriptions[index], color = Color(0xFF64728B))
            // Only steps 0, 1 and 2 have inputs; any other index shows just the header and
            // description.
            when (index) {
                0 -> {
                    // A key not yet in fields shows as an empty field, not null.
                    val description = fields["description"].orEmpty()
                    // Typed text is cut to 1,000 characters before it is stored. The change lambda
                    // is remembered per prefs and interviewSpace, so recompositions reuse the same
                    // instance until either one changes.
                    OutlinedTextField(
                        value = description,
                        onValueChange = remember(prefs, interviewSpace) { { vehicleConciergeUpdate(fields, prefs, interviewSpace, "description", it.take(1_000)) } },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("شرح خودرو") },
                        placeholder = { Text("مثلاً پژو ۲۰۶ تیپ ۲، مدل ۱۴۰۱، سفید صدفی") },
                        minLines = 2,
                        shape = RoundedCornerShape(20.dp),
                    )
                    // Horizontal scroll lets the chips run past the screen edge instead of
                    // wrapping.
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Tapping a chip replaces the whole description with that example instead
                        // of appending to it, and saves it just like typed text.
                        listOf("پژو ۲۰۶ تیپ ۲", "دنا پلاس", "تارا", "کوییک").forEach { example ->
                            SuggestionChip(
                                onClick = remember(prefs, interviewSpace, example) {
                                    { vehicleConciergeUpdate(fields, prefs, interviewSpace, "description", example) }
                                },
                                label = { Text(example) },
                            )
                        }
                    }
                }
                // Step 1 collects year and colour; each field reads its value from fields, so a
                // restored draft refills it.
                1 -> {
                    val year = fields["year"].orEmpty()
                    // Year input passes through numericInput with the argument 4 before it is
                    // saved.
                    OutlinedTextField(
                        value = year,
                        onValueChange = remember(prefs, interviewSpace) { { vehicleConciergeUpdate(fields, prefs, interviewSpace, "year", numericInput(it, 4)) } },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("سال ساخت") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        shape = RoundedCornerShape(20.dp),
                    )
                    // Colour text is cut to 80 characters before saving.
                    val color = fields["color"].orEmpty()
                    OutlinedTextField(
                        value = color,
                        onValueChange = remember(prefs, interviewSpace) { { vehicleConciergeUpdate(fields, prefs, interviewSpace, "color", it.take(80)) } },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("رنگ بدنه") },
                        singleLine = true,
                        shape = RoundedCornerShape(20.dp),
                    )
                }
                2 -> {
                    // Mileage goes through numericInput with the argument 8, the same way year
                    // does with 4.
                    val mileage = fields["mileage"].orEmpty()
                    OutlinedTextField(
                        value = mileage,
                        onValueChange = remember(prefs, interviewSpace) { { vehicleConciergeUpdate(fields, prefs, interviewSpace, "mileage", numericInput(it, 8)) } },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("کارکرد واقعی (کیلومتر)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        shape = RoundedCornerShape(20.dp),
                    )
                    // The assistant switch sits on the last step here so it can be set before
                    // the review step.
                    Panel {
                        // The switch reads space as State, so it swaps between the login button
                        // and the switch when the account changes.
                        AssistantDraftSwitch(vm = vm, useAI = useAI, space = space)
                    }
                    Small("در مرحلهٔ بعد همهٔ مشخصات را بررسی می‌کنی، پلاک را می‌گذاری و در صورت فعال‌بودن سرویس، تصویر می‌سازی.")
                }
            }
        }
}

/** Stores one answer and persists the whole draft for this space. */
internal fun vehicleConciergeUpdate(fields: SnapshotStateMap<String, String>, prefs: SharedPreferences, space: String, field: String, value: String) {
    // The map is updated before saving, so the JSON includes the new value. For example, with
    // fields holding year 1401, entering colour white stores an object with both year and color
    // under the space key.
    fields[field] = value
    // Rewrites the whole draft on every keystroke, so a restart resumes with every answer
    // typed so far.
    prefs.edit().putString(space, JSONObject(fields.toMap()).toString()).apply()
}

/**
 * The switch for drafting the car with the assistant. The assistant works through the account,
 * so a guest gets the login instead; after login the space changes and the interview turns it on.
 */
@Composable
internal fun AssistantDraftSwitch(vm: CarViewModel, useAI: MutableState<Boolean>, space: State<String>) {
    // Only the exact space value guest counts as a guest; any other value shows the switch.
    val guest = space.value == "guest"
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Column(Modifier.weight(1f)) {
            Text("پیش\u200cنویس با دستیار", fontWeight = FontWeight.Bold)
            Small(if (guest) "برای استفاده از دستیار وارد حساب شو." else "مشخصات از روی توضیحت پیشنهاد می\u200cشود؛ خاموشش کنی، خودت بررسی می\u200cکنی.")
        }
        // A guest never sees the switch, so useAI cannot be changed here before login. The switch
        // writes the new checked value straight into useAI.
        if (guest) TextButton(vm::showLogin) { Text("ورود") }
        else Switch(useAI.value, { useAI.value = it })
    }
}
