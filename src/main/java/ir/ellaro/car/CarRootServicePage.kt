package ir.ellaro.car

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.foundation.layout.ColumnScope
import org.json.JSONObject

/**
 * Service page for one vehicle: lists the upcoming dues of the car and its records, and tapping
 * one opens its form.
 */
internal class CarRootServicePage(
    private val car: Record,
    private val current: List<Record>,
    private val vm: CarViewModel,
    private val edit: MutableState<Record?>,
    private val draft: MutableState<JSONObject?>,
    private val route: MutableState<String>
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(page: ColumnScope, `$composer`: Composer, `$changed`: Int) {
        // When skipping is allowed and inputs are unchanged, nothing below is composed again.
        if ((`$changed` and 17) == 16 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1719204447,
                `$changed`,
                -1,
                "ir.ellaro.car.CarRoot.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:217)"
            )
        }
        // The header is drawn whether or not anything is due.
        RoadHeader(
            "موعدها، جلوی چشم تو",
            "کیلومتر بر اساس آخرین عدد ثبت\u200cشده است.",
            RoadScene.SERVICE,
            null,
            `$composer`,
            438,
            8
        )
        // The car itself first, then every other record except cars
        val records = mutableListOf<Record>()
        // Dropping every car also keeps this car from appearing twice when current already holds
        // it. For example, current of [this car, car B, fuel X] gives [this car, fuel X].
        for (element in current) {
            val it = element
            if (it.kind != "car") {
                records.add(it)
            }
        }
        val dues = upcoming(listOf(car) + records)
        // The group opens and closes on both branches, so the slot layout is the same whether or
        // not the empty view shows.
        `$composer`.startReplaceGroup(1406940485)
        if (dues.isEmpty()) {
            RoadEmpty(
                "هنوز موعدی ثبت نشده است",
                "با ثبت تاریخ یا کیلومتر سرویس بعدی، موعد را اینجا می\u200cبینی.",
                RoadScene.SERVICE,
                `$composer`,
                438
            )
        }
        `$composer`.endReplaceGroup()
        // Groups are matched by position, so remembered actions follow list order; keying on due
        // rebuilds an action when a different due lands in the same place.
        for (due in dues) {
            `$composer`.startReplaceGroup(-1224400529)
            // vm is compared by identity, the state holders and the due by equality.
            val stateChanged =
                `$composer`.changedInstance(vm) or
                        `$composer`.changed(edit) or
                        `$composer`.changed(draft)
            val routeChanged =
                stateChanged or
                        `$composer`.changed(route)
            val dueChanged =
                routeChanged or
                        `$composer`.changed(due)
            var rememberedAction = `$composer`.rememberedValue()
            if (dueChanged or (rememberedAction === Composer.Empty)) {
                // The form gets the record's kind and the record itself.
                val openForm: Function0<Unit> = { form(vm, edit, draft, route, due.record.kind, due.record) }
                rememberedAction = openForm
                `$composer`.updateRememberedValue(openForm)
            }
            val action = rememberedAction as () -> Unit
            `$composer`.endReplaceGroup()
            // The body lambda is remembered and refreshed on recomposition, so it always draws the
            // current due.
            Panel(
                amber,
                action,
                rememberComposableLambda(
                    -1350335419,
                    true,
                    object : Function3<ColumnScope, Composer, Int, Unit> {
                        override fun invoke(`$this$Panel`: ColumnScope, `$composer`: Composer, `$changed`: Int) {
                            if ((`$changed` and 17) == 16 && `$composer`.skipping) {
                                `$composer`.skipToGroupEnd()
                                return
                            }
                            if (isTraceInProgress()) {
                                traceEventStart(
                                    -1350335419,
                                    `$changed`,
                                    -1,
                                    "ir.ellaro.car.CarRoot.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:217)"
                                )
                            }
                            Heading(
                                due.record.text("title"),
                                `$composer`,
                                0
                            )
                            Text(
                                dueText(due),
                                null,
                                0L,
                                0L,
                                null,
                                null,
                                null,
                                0L,
                                null,
                                null,
                                0L,
                                0,
                                false,
                                0,
                                0,
                                null,
                                null,
                                `$composer`,
                                0,
                                0,
                                131070
                            )
                            // Insurance shows its expiry, everything else its next date
                            Small(
                                PersianDate.display(
                                    due.record.text(
                                        if (due.record.kind == "insurance") "expiry" else "nextDate"
                                    )
                                ),
                                `$composer`,
                                0
                            )
                            if (isTraceInProgress()) {
                                traceEventEnd()
                            }
                        }
                    },
                    `$composer`,
                    54
                ),
                `$composer`,
                390,
                0
            )
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
