/*
 * Holds the Compose building blocks of the garage screens and one data filter. Small pieces such
 * as section titles, tinted icon tiles and bordered tappable cards are reused by the welcome page
 * and the dashboard. costRecords picks dated, non-deleted, cost-bearing records inside a time
 * window. DriveDashboard uses that filter to total recent spending, then passes the car, its rows
 * and the callbacks to DriveDashboardContent inside a Page. StudioCarHero and GarageNavigation
 * pass their arguments straight on to GarageCockpit and StudioDock.
 */
package ir.ellaro.car

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import org.json.JSONObject

@Composable
internal fun SectionTitle(title: String, action: String = "", onAction: () -> Unit = {}) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Heading(title)
        // The weighted spacer takes all the free width, which pushes the action button to the far
        // end of the row.
        Spacer(Modifier.weight(1f))
        // With the default empty action no button is drawn, so onAction can never fire. Otherwise
        // the button shows the action text followed by an arrow.
        if (action.isNotBlank()) TextButton(onAction) { Text(action); Icon(Icons.AutoMirrored.Rounded.KeyboardArrowLeft, null, Modifier.size(17.dp)) }
    }
}

@Composable
internal fun SoftIcon(icon: ImageVector, modifier: Modifier = Modifier) {
    // The icon sits inside 12dp padding, so the tile measures 12 + 23 + 12 = 47dp square unless
    // the modifier sets another size.
    Surface(modifier, RoundedCornerShape(15.dp), blue) {
        Icon(icon, null, Modifier.padding(12.dp).size(23.dp), accent)
    }
}

@Composable
internal fun CompactAction(title: String, subtitle: String, icon: ImageVector, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The whole card is the click target because the Surface itself takes onClick. The caller's
    // modifier sizes the card from outside.
    Surface(onClick, modifier, shape = RoundedCornerShape(21.dp), color = Color.White, border = BorderStroke(1.dp, Color(0xFFE3EAF5))) {
        Row(Modifier.padding(15.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(11.dp)) {
            Icon(icon, null, Modifier.size(26.dp), accent)
            // The weighted column absorbs the spare width, so the trailing arrow stays at the edge
            // and long titles squeeze the text rather than the icons.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) { Text(title, fontWeight = FontWeight.Bold); Small(subtitle) }
            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowLeft, null, Modifier.size(17.dp), accent)
        }
    }
}

@Composable
private fun QuickAccess(title: String, vector: ImageVector, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Surface(onClick, modifier, shape = RoundedCornerShape(21.dp), color = Color.White, border = BorderStroke(1.dp, Color(0xFFE3EAF5))) {
        Row(Modifier.padding(17.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The traffic-fines entry shows the police illustration; every other entry shows the companion orb
            if (title == "خلافی") ServiceIllustration(ServiceArt.POLICE, Modifier.size(37.dp))
            else Box(Modifier.size(37.dp).clip(CircleShape).background(ink), contentAlignment = Alignment.TopStart) { CompanionOrb(Modifier.fillMaxSize(), false) }
            // The title takes the remaining width for the same reason as in CompactAction, keeping
            // the arrow pinned to the edge.
            Text(title, Modifier.weight(1f), fontWeight = FontWeight.Bold)
            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowLeft, null, Modifier.size(17.dp), accent)
        }
    }
}

// One promise of the welcome page, with a tick.
@Composable
private fun ColumnScope.feature(text: String) = Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    Icon(Icons.Rounded.Check, null, Modifier.size(18.dp), accent); Text(text)
}

/**
 * Dated records that can carry a cost (service, fuel, insurance): with recent, those of the 30
 * days up to day; otherwise those of day's Persian month. Deleted and undated rows are left out.
 */
fun costRecords(rows: List<Record>, recent: Boolean, day: LocalDate): List<Record> = rows.filter { r ->
    val date = validEventDate(r.text("date"))?.let(LocalDate::parse)
    // A row's date goes through validEventDate first; if that yields null, the row is dropped
    // before parsing, so LocalDate.parse only sees accepted strings. In the recent window the end
    // is inclusive and the start exclusive: a record dated on day, or 29 days before it, is kept.
    // One dated 30 days before day, or any later than day, is dropped. Otherwise the two dates are
    // compared as ReportMonth values.
    !r.deleted && r.kind in listOf("service", "fuel", "insurance") && date != null &&
        if (recent) !date.isAfter(day) && date.isAfter(day.minusDays(30)) else ReportMonth.of(date) == ReportMonth.of(day)
}

@Composable
fun GarageWelcome(onAdd: () -> Unit) = Page {
    Spacer(Modifier.height(12.dp))
    Small("خودروی من / موتیار")
    Text("گاراژ شخصی تو", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineLarge)
    // The box is fixed at 140dp high and clipped to 30dp corners. matchParentSize lets the stage
    // fill the box without changing its size.
    Box(
        Modifier
            .fillMaxWidth()
            .height(140.dp)
            .clip(RoundedCornerShape(30.dp))
            .background(ink),
        contentAlignment = Alignment.TopStart
    ) { MotyarGarageStage(Modifier.matchParentSize()) }
    Text("هر چیزی که ماشینت لازم دارد،\nدر یک جای مرتب.", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
    Text("سرویس‌ها، بیمه و خرج‌های خودرو را ثبت کن و موعد بعدی را جلوی چشم داشته باش.", color = Color(0xFF64738B))
    Primary("افزودن اولین خودرو", Icons.Rounded.Add, onClick = onAdd)
    Panel {
        feature("سرویس بعدی بر اساس کیلومتر و زمان محاسبه می‌شود.")
        feature("بیمه را نزدیک تاریخ انقضا به گوشی خودت یادآوری می‌کنیم.")
        feature("هزینه‌های سالانه در گزارش شخصی خودت می‌مانند.")
    }
    Small("تصویر بالا طرح نمایشی گاراژ است. برای شروع عضویت لازم نیست؛ اطلاعات مهمان روی همین گوشی ذخیره می‌شود.")
}

@Composable
fun StudioCarHero(car: Record, onEdit: () -> Unit) = GarageCockpit(car, onEdit)

@Composable
fun DriveDashboard(car: Record, rows: List<Record>, user: JSONObject, space: String, onEdit: () -> Unit, onService: () -> Unit, onInsurance: (Record) -> Unit, onRoute: (String) -> Unit, onAdd: () -> Unit, onProblem: () -> Unit, onFuel: () -> Unit, onRect: (Rect) -> Unit = {}) {
    val due = upcoming(listOf(car) + rows.filter { it.kind != "car" }).firstOrNull()
    // This sums the cost of records from the last 30 days up to today, counting a missing cost as
    // 0. The total is passed on as month.
    val month = costRecords(rows, true, LocalDate.now()).sumOf { it.number("cost") ?: 0.0 }
    // DriveDashboardContent returns a block, which is called here with the Page's scope as its
    // receiver.
    Page { DriveDashboardContent(car, rows, onEdit, onService, onRoute, onRect, space, month, onProblem, onInsurance, onFuel, onAdd)(this) }
}

/**
 * The current route and the route callback are handed unchanged to StudioDock.
 */
@Composable
fun GarageNavigation(route: String, onRoute: (String) -> Unit) = StudioDock(route, onRoute)
