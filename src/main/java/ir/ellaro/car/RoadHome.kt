/*
 * Builds the app's home screen and its bottom tab bar with Jetpack Compose. RoadHome stacks a
 * header, a garage card, record-dependent cards, service tiles and an optional login button in one
 * scrolling column. No composable here navigates itself: every tap becomes a route string passed
 * to onRoute, or a call to onAdd or onLogin, so the caller owns navigation. RoadDock maps the
 * current route onto one of four tabs and sends tab taps back through the same kind of callback.
 * The four colour constants below are shared by the home column, the garage card and the dock.
 */
package ir.ellaro.car

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Chat
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Headphones
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.PersonOutline
import androidx.compose.material.icons.rounded.Style
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared palette: RoadPaper is the home background and is reused by RoadDock on the home route, so
 * the bar blends into the page there; RoadOrange marks the active tab and the garage action
 * button.
 */
val RoadPaper = Color(0xFFF4F5F7)
val RoadInk = Color(0xFF19202C)
val RoadOrange = Color(0xFFE9582B)
val RoadBlue = Color(0xFF2459D3)

/**
 * Stateless home screen: record drives which cards appear, list is handed to the cards that
 * summarize history, and isLoggedIn only decides whether the login button is shown.
 */
@Composable
fun RoadHome(record: Record?, isLoggedIn: Boolean, onRoute: (String) -> Unit, onAdd: () -> Unit, onLogin: () -> Unit, list: List<Record> = emptyList()) {
    // Scrolling is applied before padding, so the padding belongs to the scrolled content and the
    // 24dp bottom gap appears after the last item. spacedBy puts 12dp between children; blocks
    // that emit nothing when record is null add no gap.
    Column(Modifier
        .fillMaxSize()
        .background(RoadPaper)
        .verticalScroll(rememberScrollState())
        .padding(horizontal = 20.dp)
        .padding(top = 15.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            MotyarMark(Modifier.size(40.dp))
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("\u0645\u0648\u062a\u06cc\u0627\u0631", fontWeight = FontWeight.Bold, fontSize = 21.sp, color = RoadInk)
                Text("\u0647\u0645\u0631\u0627\u0647 \u0647\u0648\u0634\u0645\u0646\u062f \u0645\u0627\u0634\u06cc\u0646\u062a", color = muted, fontSize = 10.sp)
            }
            // Header button that sends the "account" route, the same key the dock uses for its
            // account tab.
            Surface(onClick = { onRoute("account") }, shape = CircleShape, color = Color.White, border = BorderStroke(1.dp, Color(0xFFE6E8EC))) {
                Text("حساب", Modifier.padding(horizontal = 14.dp, vertical = 8.dp), color = RoadInk, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
        // The whole card routes to "garage"; RoadGarage decides internally whether its inner
        // button calls onAdd instead.
        RoadGarage(record, onAdd) { onRoute("garage") }
        // Shown only when a record exists, since RoadNextAction needs a non-null record.
        record?.let { RoadNextAction(it, list) { onRoute("upcoming") } }
        // Any route string VoiceCockpit emits is forwarded unchanged to onRoute.
        VoiceCockpit(record) { onRoute(it) }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("\u0627\u0632 \u06a9\u062c\u0627 \u0634\u0631\u0648\u0639 \u06a9\u0646\u06cc\u0645\u061f", fontSize = 17.sp, fontWeight = FontWeight.Bold, color = RoadInk)
            Spacer(Modifier.weight(1f))
            Text("\u062e\u062f\u0645\u0627\u062a \u062a\u0648", color = muted, fontSize = 10.sp)
        }
        // IntrinsicSize.Min gives the row the tallest tile's minimum intrinsic height, giving both
        // weighted tiles one shared row height.
        Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            DashboardService("\u0686\u0631\u0627\u063a\u200c\u0647\u0627\u06cc \u0647\u0634\u062f\u0627\u0631", "\u0645\u0639\u0646\u06cc \u0648 \u0627\u0642\u062f\u0627\u0645 \u0645\u0646\u0627\u0633\u0628", ServiceArt.WARNING, Modifier.weight(1f)) { onRoute("care") }
            DashboardService("\u0645\u0627\u0634\u06cc\u0646\u0645 \u0645\u0634\u06a9\u0644 \u062f\u0627\u0631\u0647", "\u0631\u0627\u0647\u0646\u0645\u0627\u06cc \u0645\u0631\u062d\u0644\u0647\u200c\u0627\u06cc", ServiceArt.PROBLEM, Modifier.weight(1f)) { onRoute("symptoms") }
        }
        Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            DashboardService("\u062a\u062d\u0644\u06cc\u0644 \u062e\u0648\u062f\u0631\u0648", "\u0628\u0631\u0631\u0633\u06cc \u0633\u0648\u0627\u0628\u0642 \u0648 \u0642\u062f\u0645 \u0628\u0639\u062f\u06cc", ServiceArt.ANALYSIS, Modifier.weight(1f)) { onRoute("analysis") }
            DashboardService("\u062e\u0644\u0627\u0641\u06cc \u062e\u0648\u062f\u0631\u0648", "\u0627\u0633\u062a\u0639\u0644\u0627\u0645 \u0648 \u0645\u0634\u0627\u0647\u062f\u0647\u0654 \u0646\u062a\u06cc\u062c\u0647", ServiceArt.POLICE, Modifier.weight(1f)) { onRoute("violations") }
        }
        // Both cards in this block need a record, so with no record the column skips straight from
        // the service tiles to the radio strip.
        record?.let {
            MonthlyHomeCard(it, list) { onRoute("reports") }
            ActionRow("\u06a9\u0627\u0631\u062a \u0645\u0627\u0634\u06cc\u0646 \u0645\u0646", "\u06cc\u06a9 \u062a\u0635\u0648\u06cc\u0631 \u0627\u062e\u062a\u0635\u0627\u0635\u06cc \u0628\u0631\u0627\u06cc \u0627\u0634\u062a\u0631\u0627\u06a9\u200c\u06af\u0630\u0627\u0631\u06cc", Icons.Rounded.Style, blue) { onRoute("vehicle-card") }
        }
        RadioDashboardStrip { onRoute("music") }
        Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            DashboardService("\u0633\u0648\u0627\u0628\u0642 \u0633\u0631\u0648\u06cc\u0633", "\u067e\u0631\u0648\u0646\u062f\u0647\u0654 \u0646\u06af\u0647\u062f\u0627\u0631\u06cc \u0645\u0627\u0634\u06cc\u0646", ServiceArt.SERVICE, Modifier.weight(1f), true) { onRoute("garage") }
            DashboardService("\u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc", "\u062a\u06cc\u06a9\u062a\u200c\u0647\u0627 \u0648 \u067e\u0627\u0633\u062e\u200c\u0647\u0627", ServiceArt.SUPPORT, Modifier.weight(1f), true) { onRoute("support") }
        }
        // Membership entry; "membership" is one of the routes RoadDock highlights as the account
        // tab.
        StudioPressable({ onRoute("membership") }, Modifier.fillMaxWidth(), color = Color.White, shape = RoundedCornerShape(18.dp)) {
            Text("اشتراک پلاس", Modifier.padding(16.dp), color = RoadInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        // Only logged-out users see this button; it calls onLogin rather than onRoute.
        if (!isLoggedIn) TextButton(onLogin, Modifier.align(Alignment.CenterHorizontally)) {
            Text("ورود")
        }
    }
}

/**
 * Dark summary card for the current vehicle. With record null it shows placeholder text, a
 * placeholder drawing and a button that calls onAdd; with a record it shows title, mileage and
 * photo, and its button calls onGarage like the card itself.
 */
@Composable
private fun RoadGarage(record: Record?, onAdd: () -> Unit, onGarage: () -> Unit) {
    Surface(onClick = onGarage, modifier = Modifier
        .fillMaxWidth(), shape = RoundedCornerShape(23.dp), color = RoadInk) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("\u06af\u0627\u0631\u0627\u0698 \u0645\u0646", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                // Subtitle switches on record alone, not on which fields the record has filled.
                Text(if (record == null) "\u062b\u0628\u062a \u062e\u0648\u062f\u0631\u0648 \u0627\u062e\u062a\u06cc\u0627\u0631\u06cc \u0627\u0633\u062a" else "\u062e\u0648\u062f\u0631\u0648\u06cc \u062b\u0628\u062a\u200c\u0634\u062f\u0647\u0654 \u0634\u0645\u0627", color = Color(0xFFBAC7DA), fontSize = 9.sp)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Falls back to placeholder text when there is no record or text("title")
                    // returns null; long titles stop at two lines with an ellipsis.
                    Text(record?.text("title") ?: "\u0645\u0627\u0634\u06cc\u0646\u062a \u0631\u0627 \u0645\u0639\u0631\u0641\u06cc \u06a9\u0646", fontSize = 17.sp, fontWeight = FontWeight.Bold, color = Color.White, maxLines = 2, overflow = TextOverflow.Ellipsis, lineHeight = 24.sp)
                    record?.let {
                        val km = it.number("mileage")
                        // Mileage is cut to its whole part before formatting, e.g. 12345.8 becomes
                        // 12345; with no mileage a fixed fallback label is shown instead.
                        Text(km?.let { "${fa(it.toLong())} \u06a9\u06cc\u0644\u0648\u0645\u062a\u0631" } ?: "\u0633\u0648\u0627\u0628\u0642 \u0648 \u06cc\u0627\u062f\u0622\u0648\u0631\u0647\u0627", color = Color(0xFFCCD2DA), fontSize = 10.sp)
                    }
                    // Same button, two actions: onAdd when no vehicle exists, otherwise onGarage;
                    // RoadGarageLabel and the icon switch on the same null check.
                    Surface(onClick = if (record == null) onAdd else onGarage, shape = RoundedCornerShape(11.dp), color = RoadOrange) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RoadGarageLabel(record)
                            Icon(if (record == null) Icons.Rounded.Add else Icons.AutoMirrored.Rounded.KeyboardArrowLeft, null, Modifier.padding(8.dp).size(18.dp), Color.White)
                        }
                    }
                }
                Column(
                    Modifier.width(106.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    // hasPhoto is true only when record is non-null and its photo text is not
                    // blank, so the !! on the next line cannot throw.
                    val hasPhoto = record?.text("photo").let { !it.isNullOrBlank() } == true
                    if (hasPhoto) {
                        CarPicture(record!!, Modifier.fillMaxWidth().height(56.dp))
                    } else {
                        MotyarLiveGarageStage(modifier = Modifier.fillMaxWidth().height(56.dp))
                    }
                    // The null branch comes first, so the later branches see record as non-null.
                    // Only a photoSource of exactly "ai" selects the first photo caption; with no
                    // photo the else branch reuses the null-case caption.
                    val caption = when {
                        record == null -> "\u0646\u0645\u0627\u06cc \u06af\u0631\u0627\u0641\u06cc\u06a9\u06cc \u06af\u0627\u0631\u0627\u0698"
                        record.text("photo").isNotBlank() ->
                            if (record.text("photoSource") == "ai") "\u062a\u0635\u0648\u06cc\u0631 \u0633\u0627\u062e\u062a\u0647\u200c\u0634\u062f\u0647 \u0628\u0627 \u0647\u0648\u0634 \u0645\u0635\u0646\u0648\u0639\u06cc"
                            else "\u062a\u0635\u0648\u06cc\u0631 \u062e\u0648\u062f\u0631\u0648\u06cc \u0634\u0645\u0627"
                        else -> "\u0646\u0645\u0627\u06cc \u06af\u0631\u0627\u0641\u06cc\u06a9\u06cc \u06af\u0627\u0631\u0627\u0698"
                    }
                    Text(
                        caption,
                        color = Color(0xFFB8C1CE),
                        fontSize = 8.sp,
                        maxLines = 2,
                    )
                }
            }
        }
    }
}

/**
 * Draws a fixed vector graphic scaled to the canvas. All coordinates are fractions of the canvas
 * size; e.g. on a 100px-wide canvas the base circle has radius 46 and is centred slightly right of
 * and below the middle.
 */
@Composable
fun RecordGraphic(modifier: Modifier) {
    Canvas(modifier) {
        val center = Offset(size.width * .52f, size.height * .51f)
        val radius = size.width * .46f
        drawCircle(Color(0xFF152B66), radius, center)
        // Six outline rings at 0.44, 0.53, 0.62, 0.71, 0.80 and 0.89 of the base radius; at radius
        // 46 that is about 20px to 41px.
        repeat(6) { index -> drawCircle(Color(0xFF3C5590), radius * (.44f + index * .09f), center, style = Stroke(1.dp.toPx())) }
        drawCircle(Color(0xFFFF8054), radius * .28f, center)
        drawCircle(Color(0xFF1B3167), radius * .07f, center)
        // A thick line from the upper left to just left of the centre; the rounded rectangle below
        // sits over its lower end.
        drawLine(Color(0xFFD5DFF6), Offset(size.width * .12f, size.height * .16f), Offset(size.width * .44f, size.height * .53f), strokeWidth = 3.dp.toPx(), cap = StrokeCap.Round)
        drawRoundRect(Color.White, Offset(size.width * .37f, size.height * .46f), Size(size.width * .13f, size.height * .07f), CornerRadius(3.dp.toPx()))
    }
}

/**
 * Bottom navigation bar with four tabs. It reports taps as route keys through onRoute and
 * highlights the tab that owns the current route.
 */
@Composable
fun RoadDock(route: String, onRoute: (String) -> Unit) {
    // Sub-pages highlight the tab they belong to
    val selected = if(route in listOf("garage", "history", "vehicle-new")) "home" else if(route in listOf("membership", "support")) "account" else if(route == "analysis") "assistant" else route
    // Matches RoadHome's background on the home route so the bar sits on the same colour.
    Box(Modifier
        .fillMaxWidth()
        .background(if (route == "home") RoadPaper else paper)
        .navigationBarsPadding()
        .padding(horizontal = 14.dp, vertical = 7.dp), contentAlignment = Alignment.TopStart) {
        Surface(shape = RoundedCornerShape(24.dp), color = Color.White, border = BorderStroke(1.dp, Color(0xFFE7E9ED)), shadowElevation = 4.dp) {
            Row(Modifier
                .fillMaxWidth()
                .padding(6.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // The tab key is both the value compared with selected and the route sent on tap.
                listOf(Triple("home", "\u062e\u0627\u0646\u0647", Icons.Rounded.Home), Triple("assistant", "\u062f\u0633\u062a\u06cc\u0627\u0631", Icons.AutoMirrored.Rounded.Chat), Triple("music", "\u0631\u0627\u062f\u06cc\u0648", Icons.Rounded.Headphones), Triple("account", "\u062d\u0633\u0627\u0628", Icons.Rounded.PersonOutline))
                    .forEach { (key, label, icon) ->
                        val active = selected == key
                        val useStudio = false
                        val tintTarget = if (active) RoadOrange else if (useStudio) StudioGray else muted
                        // The tint fades between colours when selection changes instead of
                        // jumping; the icon and label share it.
                        val tint by animateColorAsState(tintTarget, label = "road-tab")
                        Column(Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(18.dp))
                            .selectable(active, onClick = { onRoute(key) }, role = Role.Tab)
                            .padding(vertical = 5.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            // Rounded pill behind the icon, filled only for the active tab.
                            Box(Modifier
                                .width(45.dp)
                                .height(29.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(if (active) Color(if (useStudio) 0xFF472B22 else 0xFFFFEAE2) else Color.Transparent), contentAlignment = Alignment.Center) {
                                Icon(icon, null, Modifier.size(22.dp), tint)
                            }
                            // The active tab is shown in bold as well as tinted, so selection does
                            // not rest on colour alone.
                            Text(label, color = tint, fontSize = 10.sp, fontWeight = if (active) FontWeight.Bold else FontWeight.Normal)
                        }
                    }
            }
        }
    }
}
