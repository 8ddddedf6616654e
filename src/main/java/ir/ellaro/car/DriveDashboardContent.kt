/*
 * Builds the car dashboard page from one car record, the full list of its records and a set of
 * callbacks. Calling an instance draws every section in a fixed top-to-bottom order: garage deck,
 * recent history, vehicle card, monthly report, 30-day cost, insurance, fuel and trip buttons,
 * problem entry, and quick add. Data flows in only through the constructor, and taps flow out only
 * through the callbacks, most of them as route strings passed to onRoute. The space value equal to
 * "guest" switches on the login button and the phone-only storage notes.
 */
package ir.ellaro.car

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.BuildCircle
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Style
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own; every value comes from the caller, so a new instance is needed
 * whenever the car, its records or the monthly total change.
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
    /**
     * As an operator, invoke lets the caller draw the page by calling the instance like a function
     * inside its column.
     */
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
            .sortedByDescending { it.text("date") }
            .take(3)
        // Records are ordered by comparing their date text as strings. With no matching records
        // the panel is drawn empty.
        Panel {
            recent.forEach { item: Record ->
                ActionRow(
                    kindLabel(item.kind),
                    "${PersianDate.display(item.text("date"))} · ${item.text("title").ifBlank { item.text("note").ifBlank { "ثبت خودرو" } }}",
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
        // monthly is formatted by money() exactly as passed in; this card does no summing of its
        // own.
        CompactAction(
            "هزینهٔ ۳۰ روز اخیر",
            money(monthly),
            Icons.Rounded.AccountBalanceWallet
        ) {
            onRoute("costs")
        }
        SectionTitle("بیمه و تمدید")
        Panel {
            // maxByOrNull gives null when the car has no insurance record, which InsuranceStatus
            // shows as the empty message. When two records share the newest date, the first one in
            // the list wins.
            val ins = rows
                .filter { it.kind == "insurance" }
                .maxByOrNull { it.text("date") }
            InsuranceStatus(
                car,
                ins,
                space == "guest",
                {
                    // Passes the same newest policy that is shown; with no policy the tap does
                    // nothing.
                    ins?.let(onInsurance)
                }
            )
            // One row per category opens its newest policy, or a new one pre-set to it.
            with(InsuranceRowsContent(rows, onInsurance, space, car)) { Content() }
        }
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
            // Only a guest space sees the login button, so signed-in users get just the quick add
            // action on this row.
            if (space == "guest")
                TextButton(
                    {
                        onRoute("login")
                    }
                ) {
                    Text("ورود")
                }
        }
        // The closing note tells a guest to back up local records and tells an account holder to
        // check sync status.
        Small(
            if (space == "guest") "سوابق مهمان روی همین گوشی است؛ از بخش حساب پشتیبان بگیر." else "سوابق مربوط به حساب شماست؛ وضعیت همگام‌سازی را در حساب ببین."
        )
    }
}

// The timeline kinds as the dashboard rows draw them; anything else reads as a problem.
private fun icon(kind: String) = roadIcon(when (kind) { "service" -> RoadScene.SERVICE; "insurance" -> RoadScene.POLICY; "fuel" -> RoadScene.FUEL; else -> RoadScene.PROBLEM })

/**
 * The newest policy, when it expires and how long is left (the car is needed to place the policy
 * in upcoming()). A tap opens the policy; a guest is reminded the policy lives only on this phone.
 */
@Composable
private fun InsuranceStatus(car: Record, ins: Record?, guest: Boolean, onClick: () -> Unit) {
    // Only a null policy gives the placeholder text; a present policy always gets the clickable
    // row.
    if (ins == null) Small("هنوز بیمه‌نامه‌ای ثبت نشده؛ با ثبت تاریخ انقضا، تمدید را یادآوری می‌کنیم.")
    else Row(Modifier.fillMaxWidth().clickable(onClick = onClick), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Rounded.Shield, null, tint = accent)
        Column(Modifier.weight(1f)) {
            Text(ins.text("title").ifBlank { "بیمه‌نامه" }, fontWeight = FontWeight.Medium)
            // upcoming is given just the car and this one policy, and only its first result is
            // shown. If it returns nothing, the due text is left off.
            val due = upcoming(listOf(car, ins)).firstOrNull()
            // For example, a blank expiry shows the placeholder, and a due item appends " · " plus
            // its dueText.
            Small(PersianDate.display(ins.text("expiry")).ifBlank { "تاریخ انقضا ثبت نشده" } + (due?.let { " · " + dueText(it) } ?: ""))
        }
    }
    // The guest reminder sits outside the if/else, so it also shows when no policy exists yet.
    if (guest) Small("یادآوری تمدید فقط روی همین گوشی است.")
}

