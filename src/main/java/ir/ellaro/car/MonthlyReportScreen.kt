package ir.ellaro.car

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Insights
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val reportKinds = listOf("service", "fuel", "insurance", "problem")

/** The timeline records of one car in one Persian month; undated records fit no month and are only counted. */
internal fun monthlyReport(car: Record, rows: List<Record>, month: ReportMonth): MonthlyReport {
    val own = rows.filter { !it.deleted && it.vehicleId == car.id && it.kind in reportKinds }
    val dated = own.filter { validEventDate(it.text("date")) != null }
    val entries = dated.filter { ReportMonth.of(LocalDate.parse(it.text("date"))) == month }.sortedWith(DateDescendingComparator<Record>())
    val costs = costRecords(entries, false, month.start)
    return MonthlyReport(month, entries, costs, own.size - dated.size, costs.count { it.number("cost") == null })
}

/** The month's records as CSV; the BOM lets spreadsheet apps read the Persian text as UTF-8. */
internal fun monthlyCsv(report: MonthlyReport): String = "\uFEFF" + (listOf(listOf("تاریخ", "نوع", "عنوان", "کیلومتر", "هزینه (تومان)", "یادداشت")) + report.entries.map { r ->
    listOf(PersianDate.display(r.text("date")), mapOf("service" to "سرویس", "fuel" to "سوخت", "insurance" to "بیمه", "problem" to "مشکل")[r.kind] ?: r.kind, r.text("title"), r.text("mileage"), r.text("cost"), r.text("note"))
}).joinToString("\r\n") { row -> row.joinToString(",", transform = ::csvCell) } + "\r\n"

/** Home's card for the current month: its total and record count; a tap opens the report. */
@Composable
fun MonthlyHomeCard(car: Record, rows: List<Record>, onOpen: () -> Unit) {
    val report = remember(car, rows) { monthlyReport(car, rows, ReportMonth.of(LocalDate.now())) }
    ActionRow("گزارش ${report.month.label}", "${money(report.total)} · ${fa(report.entries.size)} سابقه", Icons.Rounded.Insights, blue, onOpen)
}

/**
 * Routes "reports" and "costs": one month of the car's records (back and forward), the total, the
 * count by kind, and a CSV copy saved where the user picks.
 */
@Composable
fun MonthlyReportScreen(car: Record, rows: List<Record>, onRoute: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var month by remember(car.id) { mutableStateOf(ReportMonth.of(LocalDate.now())) }
    val report = remember(car, rows, month) { monthlyReport(car, rows, month) }
    // exportFile names the prepared snapshot in the cache until it is copied or dropped.
    val exportFile = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val exporting = remember { mutableStateOf(false) }
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        val snapshot = File(context.cacheDir, exportFile.value)
        if (uri != null) scope.launch { exportSnapshot(snapshot, context, uri, exportFile, message, exporting) }
        else { if (exportFile.value.isNotBlank()) snapshot.delete(); exportFile.value = ""; exporting.value = false }
    }
    Page {
        RoadHeader("گزارش ماهانه", "هزینه‌ها و سوابق «${car.text("title")}» در هر ماه", RoadScene.COSTS)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Under RTL the right arrow points back to the earlier month.
            IconButton({ month = month.previous }) { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, "ماه قبل") }
            Text(month.label, Modifier.weight(1f), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            IconButton({ month = month.next }) { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowLeft, "ماه بعد") }
        }
        Panel(ice) {
            Small("جمع هزینه‌ها")
            Text(money(report.total), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            Small("سرویس ${fa(report.count("service"))} · سوخت ${fa(report.count("fuel"))} · بیمه ${fa(report.count("insurance"))} · مشکل ${fa(report.count("problem"))}")
            if (report.missingCost > 0) Small("${fa(report.missingCost)} سابقه بدون مبلغ در جمع نیامده است.")
            if (report.undated > 0) Small("${fa(report.undated)} سابقه تاریخ ندارد و در هیچ ماهی نمی‌آید.")
        }
        Panel { DriveDashboardRecords(report.entries, onRoute) }
        if (message.value.isNotBlank()) Small(message.value)
        Primary(if (exporting.value) "در حال آماده‌سازی…" else "ذخیرهٔ فایل CSV", Icons.Rounded.Download, !exporting.value && report.entries.isNotEmpty()) {
            exporting.value = true; message.value = ""
            val name = "motyar-report-${month.year}-${month.month}.csv"
            scope.launch {
                runCatching { withContext(Dispatchers.IO) { File(context.cacheDir, name).writeText(monthlyCsv(report)) } }
                    .onSuccess { exportFile.value = name; save.launch(name) }
                    .onFailure { message.value = "ذخیره گزارش انجام نشد؛ دوباره امتحان کن"; exporting.value = false }
            }
        }
    }
}
