/*
 * Renders a dashboard-style card for one car record: a header with title, subtitle and a power
 * toggle, two drawn gauges, an odometer readout, an edit link and a plate or photo strip.
 * GarageCockpit keeps a per-car power flag and an Animatable sweep, and passes both to
 * CockpitInstruments, which draws the gauges on a fixed 360x150 grid. The needles move only during
 * one up-and-down sweep when the card is powered and the screen is resumed; no live vehicle data
 * is read. odometerText formats the record's mileage for the odometer box, and its string length
 * also picks the font size.
 */
package ir.ellaro.car

import android.animation.ValueAnimator
import android.graphics.Paint
import android.graphics.Typeface

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner

import java.text.NumberFormat
import java.util.Locale

import kotlin.math.cos
import kotlin.math.sin

@Composable
fun GarageCockpit(car: Record, onEdit: () -> Unit) {
    // Keyed on car.id, so showing a different record starts powered again, while rememberSaveable
    // keeps the flag across configuration changes for the same car.
    var powered by rememberSaveable(car.id) { mutableStateOf(true) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Despite its name, this holds the full lifecycle state, not a boolean; it is compared with
    // RESUMED below.
    val isResumed by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    val sweep = remember { Animatable(0f) }
    // The sweep runs only when all three hold: powered, lifecycle at least RESUMED, and system
    // animator scaling not turned off. Otherwise the needles rest at zero.
    val animationsEnabled = powered && isResumed.isAtLeast(Lifecycle.State.RESUMED) && ValueAnimator.areAnimatorsEnabled()

    // The effect restarts whenever animationsEnabled or the car changes. Snapping to 0 first means
    // a restart or a power-off never leaves the needles mid-scale.
    LaunchedEffect(animationsEnabled, car.id) {
        sweep.snapTo(0f)
        if (!animationsEnabled) return@LaunchedEffect
        // One 850 ms rise to full scale, then a 1150 ms return, about 2 s in all, then the effect
        // ends and the needles stay at 0.
        sweep.animateTo(1f, tween(850, easing = FastOutSlowInEasing))
        sweep.animateTo(0f, tween(1_150, easing = FastOutSlowInEasing))
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(26.dp))
            .background(Brush.verticalGradient(listOf(Color(0xFF263349), Color(0xFF101823))))
            .border(1.dp, Color(0xFF3A4659), RoundedCornerShape(26.dp))
            .testTag("garage-cockpit")
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    car.text("title"), color = Color.White,
                    fontWeight = FontWeight.Bold, fontSize = 19.sp, lineHeight = 27.sp,
                    maxLines = 2, overflow = TextOverflow.Ellipsis
                )
                // Blank parts are dropped and exact duplicates removed before joining. For
                // example, brand "A", model "" and year "B" give "A · B". If all three are blank,
                // a fixed fallback caption is shown.
                Text(
                    listOf(car.text("brand"), car.text("model"), car.text("year"))
                        .filter(String::isNotBlank).distinct().joinToString(" · ").ifBlank { "پرونده\u0654 خودروی شما" },
                    color = Color(0xFFB3C2D7), fontSize = 10.sp, maxLines = 2
                )
            }
            // Toggling power also changes animationsEnabled, so turning power back on replays the
            // sweep and turning it off snaps the needles to 0.
            IconButton(
                onClick = { powered = !powered },
                modifier = Modifier.size(45.dp).clip(CircleShape).background(Color(if (powered) 0xFF473026 else 0xFF2D3542))
            ) {
                Icon(
                    Icons.Rounded.PowerSettingsNew,
                    contentDescription = if (powered) "خاموش کردن نور پشت‌آمپر" else "روشن کردن نور پشت‌آمپر",
                    tint = Color(if (powered) 0xFFFF996D else 0xFF9AA8BB)
                )
            }
        }

        CockpitInstruments(
            powered = powered, sweep = sweep.value,
            modifier = Modifier.fillMaxWidth().aspectRatio(2.4f)
        )

        Column(
            Modifier.fillMaxWidth().padding(horizontal = 18.dp).padding(top = 2.dp, bottom = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            Text("ODO / کارکرد ثبت‌شده • کیلومتر", color = Color(0xFFAABBD0), fontSize = 10.sp)
            val mileage = car.number("mileage")
            val odometer = odometerText(mileage)
            Surface(
                shape = RoundedCornerShape(12.dp), color = Color(0xFF0B111B),
                border = BorderStroke(1.dp, Color(if (powered) 0xFF59687C else 0xFF303B4C))
            ) {
                Text(
                    odometer, modifier = Modifier.padding(horizontal = 22.dp, vertical = 6.dp).testTag("garage-odometer"),
                    color = Color(if (powered) 0xFFFFDEB3 else 0xFFA3AEBD), fontWeight = FontWeight.Bold,
                    fontSize = when { mileage == null -> 18.sp; odometer.length > 9 -> 20.sp; else -> 28.sp }, textAlign = TextAlign.Center,
                    maxLines = 2
                )
            }
        }

        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "نمای پشت‌آمپر؛ بدون اتصال زنده به خودرو", modifier = Modifier.weight(1f),
                color = Color(0xFFB2C0D2), fontSize = 9.sp
            )
            TextButton(onClick = onEdit) { Text("کارکرد را تغییر دهید") }
        }

        Row(
            Modifier.fillMaxWidth().background(Color(0xFF253043)).padding(13.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            val plate = IranPlate.parse(car.text("plate"))
            if (plate.complete) Box(Modifier.weight(1f)) { PlateBadge(plate) }
            else TextButton(onClick = onEdit, modifier = Modifier.weight(1f)) { Text("پلاک خودرو را تکمیل کنید") }
            if (car.text("photo").isNotBlank()) {
                Box(Modifier.size(52.dp).clip(RoundedCornerShape(12.dp)).background(Color(0xFF364256))) {
                    CarPicture(car, Modifier.fillMaxSize())
                }
            } else Icon(Icons.Rounded.DirectionsCar, null, Modifier.size(27.dp), tint = Color(0xFF90A4BE))
        }
    }
}

/**
 * Null, NaN, infinite and negative mileage all give the placeholder. Other values are truncated
 * toward zero by toLong, so 1234.9 becomes 1234. Kotlin's toLong saturates at Long.MAX_VALUE for
 * very large values.
 */
fun odometerText(value: Double?): String {
    if (value == null || !value.isFinite() || value < 0) return "ثبت نشده"
    // Grouping is forced to US style so the separator is always a comma. Each comma is then
    // swapped for the Arabic thousands separator before the result goes through fa.
    return fa(
        NumberFormat.getIntegerInstance(Locale.US)
            .format(value.toLong())
            .replace(",", "٬")
    )
}

@Composable
fun CockpitInstruments(powered: Boolean, sweep: Float, modifier: Modifier = Modifier) {
    Canvas(
        modifier.semantics {
            contentDescription = "عقربه‌های نمایشی پشت‌آمپر؛ سرعت و دور موتور زنده دریافت نمی‌شود"
        }
    ) {
        // Gauges are laid out on a fixed 360x150 design grid and scaled to the canvas.
        val s = size.width / 360f
        // Scaling x and y separately would distort the gauges, but the caller's 2.4 aspect ratio
        // equals 360/150, so both factors come out equal there.
        val v = size.height / 150f
        withTransform({ scale(s, v, Offset.Zero) }) {
            val cool = Color(0xFF76AFEA)
            val warm = Color(0xFFFF9362)
            val shadow = Color.Black.copy(alpha = 0.20f)
            // The two dial centres sit symmetrically about x = 180, the horizontal midpoint of the
            // 360-unit grid.
            val centers = listOf(Offset(85f, 74f), Offset(275f, 74f))

            // This oval spans x 11 to 349 and y 1 to 147, a soft backdrop behind both dials.
            drawOval(shadow, topLeft = Offset(11f, 1f), size = Size(338f, 146f))

            centers.forEachIndexed { index, c ->
                if (powered) {
                    drawCircle(
                        Brush.radialGradient(listOf(cool.copy(alpha = 0.17f), Color.Transparent), c, 85f),
                        radius = 85f, center = c
                    )
                }
                // The dark face has radius 65, three units beyond the 62-unit scale radius, so its
                // outline circles the arcs.
                drawCircle(Color(0xFF0E1724), radius = 62f + 3f, center = c)
                drawCircle(Color(0xFF516079), radius = 62f + 3f, center = c, style = Stroke(1.5f))
                // Compose angles run clockwise from the positive x axis. Starting at 140° and
                // sweeping 260° ends at 400° (40°), leaving a 100° gap centred straight down.
                drawArc(
                    Color(0xFF344155), 140f, 260f, false, Offset(c.x - 62f, c.y - 62f),
                    Size(124f, 124f), style = Stroke(4f)
                )
                if (powered) {
                    // The coloured overlay is drawn only when powered: cool for the first dial,
                    // warm for the second.
                    drawArc(
                        if (index == 0) cool else warm, 140f, 260f, false,
                        Offset(c.x - 62f, c.y - 62f), Size(124f, 124f), style = Stroke(1.4f)
                    )
                }

                // 41 ticks spaced 6.5° apart cover exactly 260° (40 × 6.5), so tick 0 sits at 140°
                // and tick 40 at 400°, matching the arc. Every fifth tick is major, which gives
                // nine labelled ticks.
                repeat(41) { tick ->
                    val angle = Math.toRadians(140 + tick * 6.5)
                    val major = tick % 5 == 0
                    val outer = 62f - 5f
                    // Ticks end at radius 57. Major ticks start at 48 and minor ticks at 53.
                    val inner = outer - if (major) 9 else 4
                    val color = when {
                        !powered -> Color(0xFF475468)
                        // On the second dial, ticks 32 to 40 turn warm, from 348° up to the end of
                        // the scale.
                        index == 1 && tick >= 32 -> warm
                        else -> Color(0xFFDCE8F6)
                    }
                    drawLine(
                        color,
                        Offset(c.x + cos(angle).toFloat() * inner, c.y + sin(angle).toFloat() * inner),
                        Offset(c.x + cos(angle).toFloat() * outer, c.y + sin(angle).toFloat() * outer),
                        strokeWidth = if (major) 2f else .9f, cap = StrokeCap.Round
                    )
                    if (major) {
                        // Integer division gives labels 0, 30, …, 240 on the first dial and 0
                        // through 8 on the second.
                        val value = if (index == 0) (tick / 5 * 30).toString() else (tick / 5).toString()
                        // Native text is drawn inside withTransform, so it is scaled too, and its
                        // 8.5 text size is in grid units. A new Paint is built for each label on
                        // every draw.
                        drawContext.canvas.nativeCanvas.drawText(
                            value,
                            c.x + cos(angle).toFloat() * (62f - 24f),
                            c.y + sin(angle).toFloat() * (62f - 24f) + 3f,
                            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                                this.color = if (powered) Color(0xFFB8C8DD).toArgb() else Color(0xFF59667A).toArgb()
                                textSize = 8.5f
                                textAlign = Paint.Align.CENTER
                                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                            }
                        )
                    }
                }

                // Both dials share the same sweep. At sweep 0 the needle points at 140°, at 1 it
                // points at 400°, and at 0.5 it points at 270°, straight up. Values outside 0 to 1
                // are clamped first.
                val needleAngle = Math.toRadians((140f + 260f * sweep.coerceIn(0f, 1f)).toDouble())
                val needleTip = Offset(
                    c.x + cos(needleAngle).toFloat() * (62f - 16f),
                    c.y + sin(needleAngle).toFloat() * (62f - 16f)
                )
                if (powered) {
                    // A wide translucent line is drawn first, under the needle, as a glow when
                    // powered.
                    drawLine(warm.copy(alpha = .16f), c, needleTip, strokeWidth = 7f, cap = StrokeCap.Round)
                }
                drawLine(if (powered) warm else Color(0xFF68758B), c, needleTip, 2.8f, cap = StrokeCap.Round)
                // The hub is drawn after the needle so it covers the needle's base.
                drawCircle(Color(0xFF3C4B61), 7f, c)
                drawCircle(if (powered) warm else Color(0xFF7D8CA2), 3f, c)

                // A caption below the hub, 17 units down, labels each dial.
                drawContext.canvas.nativeCanvas.drawText(
                    if (index == 0) "km/h  —" else "RPM ×1000  —", c.x, c.y + 17,
                    Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color(0xFF8CA1BD).toArgb(); textSize = 8f; textAlign = Paint.Align.CENTER
                    }
                )
            }

            // A short bar and dot centred at x = 180 sit between the dials; the dot turns warm
            // when powered.
            drawLine(Color(0xFF42516B), Offset(160f, 28f), Offset(200f, 28f), strokeWidth = 1f)
            drawCircle(if (powered) warm else Color(0xFF435168), 2f, Offset(180f, 20f))
        }
    }
}
