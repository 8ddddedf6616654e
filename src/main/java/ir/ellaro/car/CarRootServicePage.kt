package ir.ellaro.car

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

/**
 * Service page for one vehicle: lists the upcoming dues of the car and its records, and tapping
 * one opens its form.
 */
@Composable
internal fun ColumnScope.CarRootServicePage(
    car: Record,
    current: List<Record>,
    vm: CarViewModel,
    edit: MutableState<Record?>,
    draft: MutableState<JSONObject?>,
    route: MutableState<String>
) {
    // The header is drawn whether or not anything is due.
    RoadHeader(
        "موعدها، جلوی چشم تو",
        "کیلومتر بر اساس آخرین عدد ثبت\u200cشده است.",
        RoadScene.SERVICE
    )
    // The car itself first, then every other record except cars
    val records = mutableListOf<Record>()
    // Dropping every car also keeps this car from appearing twice when current already holds
    // it. For example, current of [this car, car B, fuel X] gives [this car, fuel X].
    for (record in current) {
        if (record.kind != "car") {
            records.add(record)
        }
    }
    val dues = upcoming(listOf(car) + records)
    if (dues.isEmpty()) {
        RoadEmpty(
            "هنوز موعدی ثبت نشده است",
            "با ثبت تاریخ یا کیلومتر سرویس بعدی، موعد را اینجا می\u200cبینی.",
            RoadScene.SERVICE
        )
    }
    // Keying on due rebuilds an action when a different due lands in the same place.
    for (due in dues) {
        // The form gets the record's kind and the record itself.
        val action = remember(vm, edit, draft, route, due) { { form(vm, edit, draft, route, due.record.kind, due.record) } }
        Panel(amber, action) {
            Heading(due.record.text("title"))
            Text(dueText(due))
            // Insurance shows its expiry, everything else its next date
            Small(
                PersianDate.display(
                    due.record.text(
                        if (due.record.kind == "insurance") "expiry" else "nextDate"
                    )
                )
            )
        }
    }
}
