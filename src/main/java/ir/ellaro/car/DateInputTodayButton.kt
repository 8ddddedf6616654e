/*
 * Fills a date field with today's ISO date, shows it through PersianDate.display, copies that
 * display text into rawDates when one is given, and clears the invalid flag.
 */
package ir.ellaro.car

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate

/**
 * The ISO string goes to fields while raw gets the display form, so the two stay in step.
 */
@Composable
internal fun DateInputTodayButton(
    fields: MutableMap<String, String>,
    key: String,
    raw: MutableState<String>,
    rawDates: MutableMap<String, String>?,
    invalid: MutableState<Boolean>
) = TextButton(onClick = {
    val iso = LocalDate.now().toString()
    fields[key] = iso
    raw.value = PersianDate.display(iso)
    rawDates?.set(key, raw.value)
    invalid.value = false
}) { Text("امروز") }
