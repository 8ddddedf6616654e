/*
 * Jetpack Compose UI for the car care companion: an animated orb, a voice entry card, a once-a-day
 * welcome sheet that can speak its greeting, dashboard warning glyphs, and the care hub that lists
 * warning-light guides and common problems. The care hub renders the fixed careGuides and
 * careProblems lists and turns a chosen guide or problem into a prompt string handed to the caller
 * through onAsk. The welcome sheet and the preferences panel share one shared-preferences file:
 * the panel writes the "welcome" and "spoken" switches, and the sheet reads them along with a
 * per-space "seen:" date. Speech goes through a PersianSpeaker that is remembered per lifecycle
 * owner and stopped when that owner stops.
 */
package ir.ellaro.car

import android.content.Context
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.RecordVoiceOver
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.time.LocalDate
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sin

/**
 * Name of the shared-preferences file. It holds "welcome" (read with default true), "spoken" (read
 * with default false) and one "seen:<space>" entry per space that stores the date of the last
 * welcome dismissal.
 */
const val COMPANION_PREFS = "motyar-companion"

/** One warning-light guide of the care hub; urgent ones are drawn red and ask to stop first. */
data class CareGuide(val id: String, val title: String, val urgency: String, val action: String, val question: String, val urgent: Boolean)

/**
 * Each label becomes a full-width button and the heading of the safety sheet. The label text also
 * starts the prompt sent to the assistant.
 */
private val careProblems = listOf(
    "ماشین روشن نمی‌شود",
    "صدای غیرعادی دارم",
    "ماشین جوش آورده",
    "لرزش یا افت توان دارم",
)
/**
 * List order sets grid order, because the hub lays these out two per row. Seven entries give rows
 * of 2, 2, 2 and 1, and the last row holds only "abs". The three urgent guides come first.
 */
private val careGuides = listOf(
    CareGuide("oil", "فشار روغن", "توقف در محل امن", "اگر چراغ فشار روغن هنگام کارکرد موتور روشن مانده، در محل امن توقف و موتور را خاموش کن. ادامهٔ حرکت می‌تواند آسیب جدی ایجاد کند؛ برای بررسی از متخصص کمک بگیر.", "چراغ روغن وقتی موتور روشن است باقی می‌ماند یا فقط قبل از استارت دیده می‌شود؟", true),
    CareGuide("heat", "دمای موتور", "توقف و خنک‌شدن", "در صورت هشدار دمای بالا، در محل امن توقف کن. درِ مخزن یا رادیاتور داغ را باز نکن؛ خطر سوختگی وجود دارد. ادامهٔ مسیر را بدون بررسی تخصصی توصیه نمی‌کنیم.", "آمپر بالا رفته، بخار دیده‌ای یا پیام هشدار دما آمده؟", true),
    CareGuide("brake", "هشدار ترمز", "بررسی فوری", "چراغ ممکن است به ترمز پارک مربوط باشد، اما ماندن هشدار یا تغییر عملکرد ترمز نیاز به بررسی فوری دارد. در صورت افت ترمز، ادامه نده و کمک تخصصی بگیر.", "ترمز پارک فعال است؟ پدال ترمز یا قدرت ترمز تغییر کرده؟", true),
    CareGuide("engine", "چراغ موتور", "ثابت یا چشمک‌زن؟", "چراغ موتور علت‌های مختلف دارد. چشمک‌زدن، لرزش شدید یا افت توان نیازمند بررسی فوری است؛ فشار به موتور نیاور. چراغ ثابت هم نیاز به بررسی دارد و تشخیص از روی چراغ به‌تنهایی ممکن نیست.", "چراغ ثابت است یا چشمک می‌زند؟ لرزش، صدا یا افت توان داری؟", false),
    CareGuide("battery", "سیستم شارژ", "بررسی تخصصی", "روشن‌ماندن چراغ باتری هنگام کارکرد موتور می‌تواند به سیستم شارژ مربوط باشد؛ الزاماً باتری خراب نیست. محل امن را در اولویت بگذار و برای بررسی کمک بگیر.", "چراغ هنگام روشن بودن موتور هم روشن است؟ استارت یا برق خودرو تغییر کرده؟", false),
    CareGuide("tyre", "فشار باد لاستیک", "توقف امن و بررسی", "در محل امن لاستیک‌ها را از نظر پنچری یا آسیب بررسی کن. فشار مناسب را از برچسب خودرو یا دفترچه و در شرایط توصیه‌شدهٔ سازنده بگیر؛ عدد یکسان برای همهٔ خودروها درست نیست.", "چراغ ثابت است یا چشمک‌زن؟ فرمان کشیده می‌شود یا لاستیک کم‌باد دیده می‌شود؟", false),
    CareGuide("abs", "سیستم ABS", "بررسی ترمز", "هشدار ABS می‌تواند به عملکرد سامانهٔ ضدقفل مربوط باشد. اگر همراه هشدار ترمز یا تغییر عملکرد ترمز است، ادامه نده و کمک بگیر؛ تشخیص دقیق نیازمند بررسی است.", "فقط ABS روشن است یا چراغ ترمز هم روشن شده؟", false),
)

/**
 * A null car gets an introduction question. A car with a blank title falls back to a generic word
 * instead of leaving an empty gap. CompanionWelcome both shows this text and, when enabled, speaks
 * it.
 */
fun companionGreeting(car: Record?): String = if (car == null) {
    "سلام، من همراه خودروی توام. می‌خوای ماشینتو معرفی کنی یا امکانات رو ببینی؟"
} else {
    "سلام، برای ${car.text("title").ifBlank { "ماشینت" }} چه کمکی ازم برمیاد؟"
}

// Remembers one speaker per composition and ties it to the current lifecycle owner.
@Composable
fun rememberPersianSpeaker(): PersianSpeaker {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Created once per lifecycle owner and reused across recompositions, holding the context that
    // was current at that moment. A new owner gets a new speaker, since disposal closes the old one.
    val speaker = remember(owner) { PersianSpeaker(context) }
    // Keyed on owner and speaker, so a new owner or speaker removes the old observer and attaches
    // a fresh one. ON_STOP only silences speech; the speaker object stays in place for reuse when
    // the screen returns.
    DisposableEffect(owner, speaker) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) speaker.stop()
        }
        owner.lifecycle.addObserver(observer)
        // Leaving composition also stops speech and releases the TextToSpeech connection.
        PersianSpeakerDisposableEffect(owner, observer, speaker)
    }
    return speaker
}

/**
 * Draws, outward from the centre, a soft radial glow, three faint rings, a gradient disc, an
 * orange arc that orbits once every five seconds, and seven bars. With active false the bars stop
 * moving, but the arc still turns.
 */
@Composable
fun CompanionOrb(modifier: Modifier = Modifier, active: Boolean = true) {
    val pulse = rememberInfiniteTransition(label = "companion")
    val angle by pulse.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(5_000, easing = LinearEasing)),
        label = "orbit",
    )
    Canvas(modifier) {
        val center = this.center
        // Every element scales from this radius, which is 32% of the shorter side. For a 140 dp
        // orb that is about 44.8 dp, so the arc's bounding square (2.6 × radius) is about 116.5 dp
        // and fits inside.
        val radius = min(size.width, size.height) * 0.32f

        drawCircle(
            Brush.radialGradient(listOf(Color(0xFF41669A).copy(alpha = .45f), Color.Transparent)),
            radius * 1.6f,
            center,
        )
        // Ring alpha rises 0.13, 0.17, 0.21 while ring radius grows 1.1, 1.34, 1.58 × radius, so
        // the outer rings are slightly stronger.
        repeat(3) {
            drawCircle(
                Color(0xFF88AED6).copy(alpha = 0.13f + 0.04f * it),
                radius * (1.1f + 0.24f * it),
                center,
                style = Stroke(1.dp.toPx()),
            )
        }

        drawCircle(
            brush = Brush.linearGradient(listOf(Color(0xFF506A8A), Color(0xFF122238))),
            radius = radius,
            center = center,
        )

        // angle runs linearly from 0 to 1, so the start angle sweeps a full 360° per loop. The
        // 105° sweep keeps a constant gap as the arc turns.
        drawArc(
            color = Color(0xFFFF9561),
            startAngle = angle * 360f,
            sweepAngle = 105f,
            useCenter = false,
            topLeft = Offset(center.x - radius * 1.3f, center.y - radius * 1.3f),
            size = Size(radius * 2.6f, radius * 2.6f),
            style = Stroke(3.dp.toPx(), cap = StrokeCap.Round),
        )

        // Seven equalizer bars centred on the orb; the middle one is highlighted.
        repeat(7) { index ->
            val height = if (active) {
                // Half-height swings between 0.28 and 0.80 of radius. angle × 4π covers two sine
                // periods per loop, and abs doubles the peaks, so each bar pulses four times in
                // five seconds. The 0.6-radian step per index offsets neighbouring bars into a
                // travelling wave. Example: at angle 0 the middle bar (index 3) has phase 0 and
                // sits at 0.28 × radius.
                radius * (0.28f + 0.52f * abs(
                    sin(angle * PI.toFloat() * 4 + (index - 3) * 0.6f),
                ))
            } else {
                // Idle bars share one fixed half-height, so the orb reads as paused.
                radius * 0.32f
            }
            // Indices 0 to 6 map to offsets −3 to +3, spaced 0.2 × radius apart. The bars
            // therefore span ±0.6 × radius, well inside the disc.
            val x = center.x + (index - 3) * radius * 0.2f
            drawLine(
                color = if (index == 3) Color(0xFFFF9561) else Color(0xFFDCEBFF),
                start = Offset(x, center.y - height),
                end = Offset(x, center.y + height),
                strokeWidth = 4.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }
    }
}

/**
 * A white rounded card in which the whole surface is the click target. It shows an orange icon, a
 * bold title and a small subtitle stacked vertically.
 */
@Composable
fun CareShortcut(
    title: String,
    subtitle: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(22.dp),
        color = Color.White,
        border = BorderStroke(1.dp, line),
    ) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(icon, null, tint = RoadOrange, modifier = Modifier.size(29.dp))
            Text(title, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Small(subtitle)
        }
    }
}

private val carCaution = Color(0xFFF8C96B)

/**
 * Entry card for the assistant. The main button routes to "voice-assistant" and the outlined one
 * routes to "assistant", both through onRoute. The subtitle names the record's title, or invites
 * the user to chat without a registered car when record is null.
 */
@Composable
fun VoiceCockpit(record: Record?, onRoute: (String) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Brush.linearGradient(listOf(Color(0xFF192A40), Color(0xFF283D57))), RoundedCornerShape(22.dp))
            .padding(13.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // active is left at its default of true, so this small orb animates continuously.
            CompanionOrb(Modifier.size(40.dp))
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text("از ماشینت بپرس", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(
                    if (record == null) "شروع گفتگو، حتی بدون ثبت خودرو" else "همراهِ بررسی و نگهداری ${record.text("title")}",
                    color = Color(0xFFCFDCEC), fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Button(
                onClick = { onRoute("voice-assistant") }, modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(13.dp), colors = ButtonDefaults.buttonColors(containerColor = RoadOrange),
                contentPadding = PaddingValues(10.dp, 8.dp),
            ) { Icon(Icons.Rounded.RecordVoiceOver, null, Modifier.size(24.dp)); Spacer(Modifier.width(7.dp)); Text("شروع گفتگو") }
            OutlinedButton(
                onClick = { onRoute("assistant") }, shape = RoundedCornerShape(13.dp),
                border = BorderStroke(1.dp, Color(0xFF6A7E98)),
                contentPadding = PaddingValues(10.dp, 8.dp),
            ) { Text("تایپ کنم") }
        }
    }
}

/**
 * Green microphone button disabled while busy, so a second tap cannot start listening again during
 * an ongoing request. A one-line hint sits beside it.
 */
@Composable private fun CarListenPrompt(busy: Boolean, onListen: () -> Unit) {
    Row(
        Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Button(
            onListen, enabled = !busy, modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(13.dp), colors = ButtonDefaults.buttonColors(containerColor = roadGreen),
            contentPadding = PaddingValues(10.dp, 8.dp),
        ) {
            Icon(Icons.Rounded.Mic, null, modifier = Modifier.size(25.dp))
            Spacer(Modifier.width(7.dp)); Text("شروع گفتگو", fontSize = 12.sp, maxLines = 1)
        }
        Text("سپس سر حرفت را بگو", color = Color(0xFFE8F7FB), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Rounds the odometer up to the next multiple of each positive service interval and returns the
 * smallest of these. Example: odometer 12,300 with oil 5,000 and engine filter 10,000 gives
 * ceil(2.46) × 5,000 = 15,000 and 20,000, so the result is 15,000. An odometer already on a
 * multiple returns itself. The result is null with no odometer, or with no positive interval
 * because minOfOrNull sees an empty list.
 */
private fun Record.nextServiceKm(): Double? {
    val current = number("odometer") ?: return null
    return listOf("oil_change_interval", "engine_filter_interval", "cabin_filter_interval", "coolant_interval")
        .mapNotNull { number(it) }.filter { it > 0 }.minOfOrNull { kotlin.math.ceil(current / it) * it }
}

// The companion preferences screen: a panel with two rows,
// each holding a label and a switch whose value is saved to shared preferences,
// followed by a short explanatory note.
@Composable
fun CompanionPreferences() {
    // Both switch states are read from preferences once, when first remembered. Each toggle then
    // updates the state and writes with apply, which persists asynchronously.
    val p = LocalContext.current.getSharedPreferences(COMPANION_PREFS, Context.MODE_PRIVATE); var on by remember { mutableStateOf(p.getBoolean("welcome", true)) }; var spoken by remember { mutableStateOf(p.getBoolean("spoken", false)) }
    // The voice switch is disabled while the daily welcome is off, but its stored value is kept.
    // CompanionWelcome reads "spoken" only after the "welcome" check has already let the sheet
    // through.
    Panel { Heading("همراه صوتی من"); Row(verticalAlignment = Alignment.CenterVertically) { Text("خوشامد کوتاه روزانه", modifier = Modifier.weight(1f)); Switch(on, {on=it; p.edit().putBoolean("welcome", it).apply()}) }; Row(verticalAlignment = Alignment.CenterVertically) { Text("خواندن خوشامد با صدای فارسی", modifier = Modifier.weight(1f)); Switch(spoken, {spoken=it; p.edit().putBoolean("spoken", it).apply()}, enabled = on) }; Small("میکروفن فقط با لمس تو باز می‌شود. تشخیص گفتار از سرویس گوشی استفاده می‌کند و ممکن است اینترنت لازم داشته باشد. صدای فارسی به موتور گفتار نصب‌شده روی گوشی نیاز دارد؛ هنگام پخش رادیو خوشامد خودکار خوانده نمی‌شود.") }
}

// Welcome sheet of the companion: greets the driver once a day, can speak the greeting
// once, and offers voice, write and add actions.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CompanionWelcome(
    car: Record?,
    space: String,
    radioPlaying: Boolean,
    onVoice: () -> Unit,
    onWrite: () -> Unit,
    onAdd: () -> Unit
) {
    val context = LocalContext.current
    val prefs = context.getSharedPreferences(COMPANION_PREFS, Context.MODE_PRIVATE)
    // LocalDate.toString gives an ISO date such as 2024-05-01 in the device's default zone.
    // Comparing it with the stored "seen:<space>" value limits the sheet to once per calendar day
    // per space.
    val current = LocalDate.now().toString()
    val greeting = companionGreeting(car)
    // Keyed on space, so switching spaces, for example from "guest" to a signed-in space,
    // re-evaluates visibility against that space's own seen date.
    var show by remember(space) {
        mutableStateOf(prefs.getBoolean("welcome", true) && prefs.getString("seen:$space", "") != current)
    }
    // Returning here means no speaker is created and no sheet is composed on days when the welcome
    // was already dismissed.
    if (!show) return
    val speaker = if (prefs.getBoolean("spoken", false)) rememberPersianSpeaker() else null
    var spokeOnce by remember { mutableStateOf(false) }
    // Re-runs when visibility, speaker readiness or radio playback changes. A greeting held back
    // because the engine was not ready or the radio was playing is therefore spoken once either
    // condition clears. spokeOnce prevents a second reading during the same composition.
    LaunchedEffect(show, speaker?.ready, radioPlaying) {
        if (show && !spokeOnce && speaker?.ready == true && !radioPlaying && prefs.getBoolean("spoken", false)) {
            spokeOnce = true
            speaker.speak(greeting)
        }
    }
    // Every exit path goes through this. It hides the sheet, cuts off any speech in progress and
    // stamps today's date for this space, so the sheet stays hidden until tomorrow.
    fun dismiss() {
        show = false
        speaker?.stop()
        prefs.edit().putString("seen:$space", current).apply()
    }
    if (show) ModalBottomSheet(
        onDismissRequest = { dismiss() },
        containerColor = Color(0xFFF8FAFD)
    ) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Box(
                Modifier.fillMaxWidth().background(Color(0xFF152338), RoundedCornerShape(24.dp)),
                contentAlignment = Alignment.Center
            ) { CompanionOrb(Modifier.size(140.dp)) }
            Text("همراهت هستم.", fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text(greeting, lineHeight = 25.sp)
            // Guests see a note that smart answers need a mobile sign-in while the car guide stays
            // open.
            if (space == "guest") {
                Small("پاسخ هوشمند بعد از ورود با موبایل فعال است؛ راهنمای خودرو بدون ورود هم باز است.")
            }
            // Dismissing before calling onVoice records today as seen, so the sheet does not
            // reappear after the voice screen opens.
            Primary("صحبت کن", Icons.Rounded.Mic) {
                dismiss(); onVoice()
            }
            OutlinedButton(
                onClick = { dismiss(); onWrite() },
                modifier = Modifier.fillMaxWidth()
            ) { Text("بنویس", fontWeight = FontWeight.Bold) }
            // The add-car link is offered only when no car is present, the same case in which the
            // greeting invites an introduction.
            if (car == null) {
                TextButton(onClick = {
                    dismiss(); onAdd()
                }) { Text("می‌خواهم خودرو را به گارپلاس وصل کنم") }
            }
            Row(horizontalArrangement = Arrangement.Start) {
                // Only dismisses for today. The stamped date expires at the next calendar day and
                // the sheet returns.
                TextButton(onClick = { dismiss() }) { Text("امروز هم بعداً") }
                // Turns the global "welcome" key off, so the sheet stops for every space, not just
                // this one. The preferences panel can switch it back on.
                TextButton(onClick = {
                    prefs.edit().putBoolean("welcome", false).apply()
                    dismiss()
                }) { Text("دیگر نمایش نده") }
            }
        }
    }
}

// Draws the dashboard warning glyph for the given kind; unknown kinds fall back to a circled exclamation mark.
@Composable
fun DashboardGlyph(
    kind: String,
    modifier: Modifier = Modifier,
    color: Color = RoadOrange,
) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // The 6 dp inset keeps strokes from touching the box edge. All coordinates are fractions
        // of the padded width and height, so each glyph scales with the modifier's size.
        Canvas(modifier = Modifier.fillMaxSize().padding(6.dp)) {
            val w = size.width
            val h = size.height
            // Round caps and joins are shared by the outlined shapes. Individual lines pass their
            // own stroke widths.
            val stroke = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
            // Cases match CareGuide ids. Ids without their own drawing, such as "brake", reach the
            // generic branch below.
            when (kind) {
                "battery" -> {
                    drawRect(color, topLeft = Offset(w * 0.1f, h * 0.25f), size = Size(w * 0.8f, h * 0.5f), style = stroke)
                    // Two short lines above the body form the terminals, one at each side.
                    drawLine(color, Offset(w * 0.2f, h * 0.15f), Offset(w * 0.35f, h * 0.15f), strokeWidth = 3.dp.toPx()); drawLine(color, Offset(w * 0.65f, h * 0.15f), Offset(w * 0.8f, h * 0.15f), strokeWidth = 3.dp.toPx())
                    // A plus sign on the left and a minus on the right mark the two poles.
                    drawLine(color, Offset(w * 0.2f, h * 0.5f), Offset(w * 0.4f, h * 0.5f), strokeWidth = 2.dp.toPx()); drawLine(color, Offset(w * 0.3f, h * 0.4f), Offset(w * 0.3f, h * 0.6f), strokeWidth = 2.dp.toPx())
                    drawLine(color, Offset(w * 0.6f, h * 0.5f), Offset(w * 0.8f, h * 0.5f), strokeWidth = 2.dp.toPx())
                }
                "engine" -> {
                    val p = Path().apply { moveTo(w * 0.2f, h * 0.3f); lineTo(w * 0.35f, h * 0.3f); lineTo(w * 0.4f, h * 0.2f); lineTo(w * 0.66f, h * 0.2f); lineTo(w * 0.72f, h * 0.35f); lineTo(w * 0.9f, h * 0.35f); lineTo(w * 0.9f, h * 0.7f); lineTo(w * 0.7f, h * 0.7f); lineTo(w * 0.6f, h * 0.8f); lineTo(w * 0.25f, h * 0.8f); lineTo(w * 0.2f, h * 0.6f); close() }
                    drawPath(p, color, style = stroke)
                }
                "oil" -> {
                    val p = Path().apply { moveTo(w * 0.15f, h * 0.35f); lineTo(w * 0.48f, h * 0.35f); lineTo(w * 0.78f, h * 0.15f); lineTo(w * 0.87f, h * 0.24f); lineTo(w * 0.6f, h * 0.65f); lineTo(w * 0.15f, h * 0.65f); close() }
                    drawPath(p, color, style = stroke)
                    drawLine(color, Offset(w * 0.18f, h * 0.2f), Offset(w * 0.4f, h * 0.2f), strokeWidth = 2.dp.toPx())
                    drawCircle(color, radius = w * 0.055f, center = Offset(w * 0.85f, h * 0.77f))
                }
                "heat" -> {
                    drawRoundRect(color, topLeft = Offset(w * 0.4f, h * 0.1f), size = Size(w * 0.2f, h * 0.58f), cornerRadius = androidx.compose.ui.geometry.CornerRadius(w * 0.1f, w * 0.1f), style = stroke)
                    drawCircle(color, radius = w * 0.16f, center = Offset(w * 0.5f, h * 0.72f))
                    // Three tick marks at 25%, 40% and 55% of the height sit beside the
                    // thermometer.
                    repeat(3) { i -> val y = h * (0.25f + i * 0.15f); drawLine(color, Offset(w * 0.66f, y), Offset(w * 0.87f, y), strokeWidth = 2.dp.toPx()) }
                }
                "tyre" -> {
                    val p = Path().apply { moveTo(w * 0.22f, h * 0.15f); quadraticBezierTo(w * 0.03f, h * 0.48f, w * 0.21f, h * 0.82f); lineTo(w * 0.79f, h * 0.82f); quadraticBezierTo(w * 0.97f, h * 0.48f, w * 0.78f, h * 0.15f) }
                    drawPath(p, color, style = stroke)
                    drawLine(color, Offset(w * 0.5f, h * 0.25f), Offset(w * 0.5f, h * 0.55f), strokeWidth = 3.dp.toPx(), cap = StrokeCap.Round)
                    drawCircle(color, radius = 2.dp.toPx(), center = Offset(w * 0.5f, h * 0.67f))
                    // Four short lines at 28%, 42%, 56% and 70% of the width hang below the tyre's
                    // base at 83% to 92% of the height.
                    repeat(4) { i -> val x = w * (0.28f + i * 0.14f); drawLine(color, Offset(x, h * 0.83f), Offset(x, h * 0.92f), strokeWidth = 2.dp.toPx()) }
                }
                else -> {
                    // The ring radius is 36% of the shorter side, so it stays circular in a
                    // non-square box.
                    drawCircle(color, radius = minOf(w, h) * 0.36f, center = Offset(w / 2f, h / 2f), style = stroke)
                    // "abs" gets only the ring. Its label is drawn as Text over the canvas
                    // afterwards, so the exclamation mark is left out to avoid overlapping it.
                    if (kind != "abs") {
                        drawLine(color, Offset(w * 0.5f, h * 0.28f), Offset(w * 0.5f, h * 0.56f), strokeWidth = 3.dp.toPx(), cap = StrokeCap.Round)
                        drawCircle(color, radius = 2.dp.toPx(), center = Offset(w * 0.5f, h * 0.7f))
                    }
                }
            }
        }
        // Centred by the Box's content alignment and composed after the Canvas, so the label sits
        // on top of the ring.
        if (kind == "abs") Text("ABS", color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Three pieces of state drive the screen: selected opens the guide sheet, problem opens the
 * problem sheet while non-blank, and stopped gates the problem sheet's ask button. Both sheets
 * hand a prompt to onAsk.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CareHubScreen(onAsk: (String) -> Unit) {
    val selected = remember { mutableStateOf<CareGuide?>(null) }
    val problem = remember { mutableStateOf("") }
    val stopped = remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().background(RoadPaper).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(15.dp),
        horizontalAlignment = Alignment.Start
    ) {
        RoadHeader(
            "نشانه‌ها را بشناس.",
            "راهنمای پایه همیشه رایگان است؛ حتی آفلاین.",
            RoadScene.PROBLEM
        )

        Text("چراغ‌های پشت‌آمپر", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // chunked(2) yields rows of two cards, and the seventh guide ends up alone in the last
        // row.
        careGuides.chunked(2).forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                row.forEach { guide ->
                    Surface(
                        onClick = { selectGuide(guide, selected, problem) },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(22.dp),
                        color = if (selected.value == guide) Color(0xFFFFE9DF) else Color.White,
                        border = BorderStroke(
                            1.dp,
                            if (selected.value == guide) RoadOrange else line
                        )
                    ) {
                        Column(
                            Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Urgent guides draw their glyph in red, the rest in amber, matching
                            // the colour used in the detail sheet.
                            DashboardGlyph(
                                guide.id,
                                Modifier.size(52.dp),
                                if (guide.urgent) Color(0xFFB43C2A) else Color(0xFFB97513)
                            )
                            Text(guide.title, fontWeight = FontWeight.Bold)
                            Small(guide.urgency)
                        }
                    }
                }
                // A lone card keeps half the row width because this spacer takes the other
                // weighted half.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }

        // The sheet exists only while a guide is selected. Dismissing it by swipe, scrim or the
        // close button clears the selection and removes it.
        selected.value?.let { guide ->
            ModalBottomSheet(
                onDismissRequest = { selected.value = null },
                containerColor = Color(0xFFF8FAFD)
            ) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(15.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    DashboardGlyph(
                        guide.id,
                        Modifier.size(76.dp),
                        if (guide.urgent) Color(0xFFB43C2A) else Color(0xFFB97513)
                    )
                    Text(guide.title, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                    Text(
                        guide.urgency,
                        color = if (guide.urgent) Color(0xFFB43C2A) else RoadInk,
                        fontWeight = FontWeight.Bold
                    )
                    Text(guide.action, lineHeight = 27.sp)
                    Small(guide.question)
                    // Clearing the selection first closes the sheet. The prompt then gives the
                    // guide's title and question and tells the assistant to ask for details before
                    // judging the car's state.
                    Primary("با دستیار بررسی می‌کنم", Icons.Rounded.AutoAwesome) {
                        selected.value = null
                        onAsk(
                            "دربارهٔ ${guide.title} راهنمایی کن. ${guide.question} ابتدا از من جزئیات بپرس؛ وضعیت ماشین من هنوز مشخص نیست."
                        )
                    }
                    TextButton(onClick = { selected.value = null }) {
                        Text("بستن")
                    }
                }
            }
        }

        Small(
            "نمادها نمایشی‌اند و شکل، رنگ و معنای دقیق در خودروها فرق می‌کند؛ دفترچهٔ خودروی تو مرجع اصلی است. روشن‌شدن برخی چراغ‌ها پیش از استارت می‌تواند آزمون اولیه باشد."
        )

        Heading("ماشینم مشکل پیدا کرده")
        careProblems.forEach { text ->
            OutlinedButton(
                onClick = { resetAsk(text, problem, selected, stopped) },
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp)
            ) {
                Text(text)
            }
        }

        // The sheet is tied to a non-blank problem. Resetting problem to an empty string on
        // dismiss is what removes it.
        if (problem.value.isNotBlank()) {
            ModalBottomSheet(
                onDismissRequest = { problem.value = "" },
                containerColor = Color(0xFFF8FAFD)
            ) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(15.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Heading(problem.value)
                    Text(
                        "اگر در حرکت هستی، ابتدا در محل امن توقف کن. در صورت دود، بوی سوختن، نشت یا مشکل ترمز، ادامهٔ حرکت نده و کمک تخصصی بگیر. روی موتور داغ یا سیستم برق فشارقوی کار نکن.",
                        lineHeight = 25.sp
                    )
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Checkbox(
                            checked = stopped.value,
                            onCheckedChange = { stopped.value = it }
                        )
                        Text("در محل امن هستم", fontSize = 13.sp)
                    }
                    // Stays disabled until the user ticks the safe-place checkbox. The prompt then
                    // states that the driver has stopped safely.
                    Primary(
                        "شروع پرسش‌های دستیار",
                        Icons.Rounded.AutoAwesome,
                        enabled = stopped.value
                    ) {
                        // The prompt is built before problem is cleared, because clearing empties
                        // the text it quotes and also closes the sheet.
                        val text =
                            "${problem.value}. در محل امن هستم. برای بررسی اولیه و میزان فوریت، سؤال‌های کوتاه و مرحله‌ای بپرس؛ تشخیص قطعی نده."
                        problem.value = ""
                        onAsk(text)
                    }
                }
            }
        }
        Small("این راهنما جای بازدید تعمیرکار را نمی‌گیرد. راهنمای اضطراری پشت اشتراک قفل نشده است.")
        // The daily welcome and its voice are the companion's; their switches live beside its guides.
        CompanionPreferences()
        Spacer(Modifier.height(20.dp))
    }
}
