package ir.ellaro.car

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.BuildCircle
import androidx.compose.material.icons.rounded.Style
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp

/**
 * Renders the dashboard column. Every navigation goes through onRoute with a route key, except
 * edit, service, problem, fuel, add and insurance.
 */
internal class DriveDashboardContent(
    private val car: Record,
    private val rows: List<Record>,
    private val onEdit: () -> Unit,
    private val onService: () -> Unit,
    private val onRoute: (String) -> Unit,
    private val onAssistantAnchor: (Rect) -> Unit,
    private val space: String,
    private val monthly: Double,
    private val onProblem: () -> Unit,
    private val onInsurance: (Record) -> Unit,
    private val onFuel: () -> Unit,
    private val onAdd: () -> Unit
) {
    @Composable
    operator fun invoke(page: ColumnScope) {
        RemoteGarageDeck(
            car,
            rows,
            onEdit,
            onService,
            onRoute,
            onAssistantAnchor,
            space
        )
        SectionTitle(
            "پروندهٔ خودرو",
            "همهٔ سوابق",
            {
                onRoute("history")
            }
        )
        // Latest three records of the kinds shown in the timeline
        val recent = rows.filter { it.kind in listOf("service", "insurance", "fuel", "problem") }
            .sortedByDescending { it.date }
            .take(3)
        // Shows at most three rows and stays empty when none match. Each subtitle falls back from
        // title to note to the fixed label when both are blank.
        Panel {
            recent.forEach { item: Record ->
                ActionRow(
                    kind(item.kind),
                    "${persianDate(item.date)} · ${item.title.ifBlank { item.note.ifBlank { "ثبت خودرو" } }}",
                    icon(item.kind),
                    blue,
                    { onRoute(item.kind) }
                )
            }
        }
        ActionRow(
            "کارت اختصاصی ماشینم",
            "تصویر قابل ذخیره و اشتراک‌گذاری",
            Icons.Rounded.Style,
            blue,
            {
                onRoute("vehicle-card")
            }
        )
        MonthlyHomeCard(
            car,
            rows,
            {
                onRoute("reports")
            }
        )
        // The amount comes from the constructor's monthly value and is not recomputed from rows
        // here.
        CompactAction(
            "هزینهٔ ۳۰ روز اخیر",
            money(monthly),
            Icons.Rounded.AccountBalanceWallet
        ) {
            onRoute("costs")
        }
        SectionTitle("بیمه و تمدید")
        Panel {
            // Newest insurance record by date, or null when none exists; among equal dates the
            // first in list order wins.
            val ins = rows
                .filter { it.kind == "insurance" }
                .maxByOrNull { it.date }
            // The guest flag is the same space == "guest" test used for the login button and the
            // footer text, so all three change together.
            InsuranceStatus(
                car,
                ins,
                space == "guest",
                {
                    // Without an insurance record the click does nothing, since onInsurance is
                    // never called with null.
                    ins?.let(onInsurance)
                }
            )
        }
        // Both buttons take weight 1f and split the row width equally.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton(
                onClick = onFuel,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(16.dp)
            ) {
                Text("ثبت سوخت")
            }
            OutlinedButton(
                onClick = {
                    onRoute("trip")
                },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(16.dp)
            ) {
                Text("مسیریاب و سفر")
            }
        }
        ActionRow(
            "ثبت مشکل خودرو",
            "علائم، شرایط بروز و نتیجهٔ بررسی",
            Icons.Rounded.BuildCircle,
            blue,
            onProblem
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            TextButton(onAdd) {
                Text("افزودن سریع")
            }
            // The login action is offered only in the guest space.
            if (space == "guest")
                TextButton(
                    {
                        onRoute("login")
                    }
                ) {
                    Text("ورود")
                }
        }
        Small(
            if (space == "guest") "سوابق مهمان روی همین گوشی است؛ از بخش حساب پشتیبان بگیر." else "سوابق مربوط به حساب شماست؛ وضعیت همگام‌سازی را در حساب ببین."
        )
    }
}
