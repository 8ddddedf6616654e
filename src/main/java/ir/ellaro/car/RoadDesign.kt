/*
 * Composable building blocks for screens keyed by RoadScene. Each scene picks an icon through
 * roadIcon and a background tone through roadTone. RoadGraphic draws a scene-specific illustration
 * on a canvas and overlays either that icon or a garage stage. Headers, empty states, section
 * titles, step progress bars, notices, timeline rows and the next-action card all reuse these
 * helpers. Record values are read with text, number and kind, and blank or missing fields are
 * swapped for fixed Persian fallback strings.
 */
package ir.ellaro.car

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.Build
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.EventAvailable
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.Headphones
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Insights
import androidx.compose.material.icons.rounded.Lightbulb
import androidx.compose.material.icons.rounded.LocalGasStation
import androidx.compose.material.icons.rounded.NearMe
import androidx.compose.material.icons.rounded.PersonOutline
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Troubleshoot
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The when has no else branch, so as an expression it must cover every RoadScene value. A new
 * scene will not compile until it gets an icon here.
 */
fun roadIcon(scene: RoadScene): ImageVector = when (scene) {
    RoadScene.GARAGE -> Icons.Rounded.DirectionsCar; RoadScene.SERVICE -> Icons.Rounded.Build; RoadScene.ANALYSIS -> Icons.Rounded.Insights
    RoadScene.SUPPORT -> Icons.Rounded.Forum; RoadScene.TRIP -> Icons.Rounded.NearMe; RoadScene.FAMILY -> Icons.Rounded.Group
    RoadScene.POLICY -> Icons.Rounded.Shield; RoadScene.FUEL -> Icons.Rounded.LocalGasStation; RoadScene.PROBLEM -> Icons.Rounded.Troubleshoot
    RoadScene.HISTORY -> Icons.Rounded.History; RoadScene.COSTS -> Icons.Rounded.AccountBalanceWallet; RoadScene.ACCOUNT -> Icons.Rounded.PersonOutline
    RoadScene.PLUS -> Icons.Rounded.WorkspacePremium; RoadScene.SETTINGS -> Icons.Rounded.Tune; RoadScene.RADIO -> Icons.Rounded.Headphones
}

/**
 * Scenes map onto three fixed tones, and any scene not named in the first two branches takes the
 * else tone. Headers, empty states and section badges use this as their background.
 */
fun roadTone(scene: RoadScene): Color = when (scene) {
    RoadScene.SERVICE, RoadScene.SUPPORT, RoadScene.PROBLEM -> Color(0xFFFFE3D5)
    RoadScene.ANALYSIS, RoadScene.COSTS, RoadScene.PLUS -> Color(0xFFFFDE91); else -> Color(0xFFDFE8FF)
}

@Composable
fun RoadGraphic(scene: RoadScene, modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Canvas(Modifier.matchParentSize()) {
            // Drawn on a 140x140 grid scaled to the canvas size.
            val unit = size.minDimension / 140f
            // Scaling happens about the origin, so every literal below is in grid units. On a
            // 280px canvas unit is 2, and the radius-62 circle draws at 124px. On a non-square
            // canvas the grid fits the shorter side and stays anchored at the top-left.
            withTransform({ scale(unit, unit, Offset.Zero) }) {
                drawCircle(Color.White.copy(.35f), 62f, Offset(70f, 70f))
                drawCircle(RoadInk.copy(.10f), 53f, Offset(70f, 70f), style = Stroke(1f))
                when (scene) {
                    // This draws 17 short arcs of 9 degrees, one every 16 degrees from 130, so the
                    // gauge spans 130 to 395 degrees. The first 11 are solid and the last 6 faint.
                    // The white disc afterwards covers the centre, so the overlaid icon sits on a
                    // plain background.
                    RoadScene.ANALYSIS -> { repeat(17) { i -> drawArc(if (i < 11) RoadInk else RoadInk.copy(.2f), 130f + i * 16f, 9f, false, Offset(17f, 17f), Size(106f, 106f), style = Stroke(6f, cap = StrokeCap.Round)) }; drawCircle(Color.White.copy(.65f), 36f, Offset(70f, 70f)) }
                    // The layers are a faint shadow card, a white bubble, then an orange bubble
                    // spanning x 51 to 125 and y 69 to 111. The three dots land at x 69, 86 and
                    // 103 inside that orange bubble. These scenes get no icon overlay, so this
                    // drawing stands alone.
                    RoadScene.SUPPORT, RoadScene.FAMILY -> { drawRoundRect(RoadInk.copy(.12f), Offset(21f,38f), Size(95f,70f), CornerRadius(19f)); drawRoundRect(Color.White, Offset(13f,23f), Size(86f,62f), CornerRadius(18f)); drawRoundRect(Color(0xFFFF8C62), Offset(51f,69f), Size(74f,42f), CornerRadius(14f)); repeat(3){i->drawCircle(RoadInk, 3f, Offset(69f+i*17f,90f))} }
                    // The curve runs from the bottom edge (20,140) to the top edge (78,0), and its
                    // control points at x 140 and -20 bend it into an S. The same path is stroked
                    // twice: first a wide faint band, then a thin centre line dashed 7 on and 7
                    // off.
                    RoadScene.TRIP -> { val p = Path().apply { moveTo(20f, 140f); cubicTo(140f, 110f, -20f, 90f, 78f, 0f) }; drawPath(p, RoadInk.copy(.14f), style = Stroke(30f)); drawPath(p, Color.White, style = Stroke(2f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(7f, 7f), 0f))) }
                    // Only the card group is rotated -12 degrees about the centre. The card is a
                    // shadow, a white card and three rule lines at y 74, 86 and 98. The orange
                    // circle is drawn after the rotate block, so it stays upright at the lower
                    // right.
                    RoadScene.POLICY, RoadScene.HISTORY, RoadScene.COSTS -> { withTransform({ rotate(-12f, Offset(70f, 70f)) }) { drawRoundRect(RoadInk.copy(.12f), Offset(32f,21f), Size(83f,105f), CornerRadius(13f)); drawRoundRect(Color.White, Offset(24f,14f), Size(80f,103f), CornerRadius(13f)); repeat(3){i->drawLine(RoadInk.copy(.16f),Offset(39f,74f+i*12f),Offset(87f,74f+i*12f),strokeWidth=4f,cap=StrokeCap.Round)} }; drawCircle(Color(0xFFFF9C6A),22f,Offset(102f,105f)) }
                    // A dark disc holds five thin rings of radius 25, 31, 37, 43 and 49 and an
                    // orange hub of radius 16. Like SUPPORT and FAMILY, this scene gets no icon
                    // overlay.
                    RoadScene.RADIO -> { drawCircle(RoadInk, 56f, Offset(70f, 70f)); repeat(5) { drawCircle(Color(0xFF48536C), 25f + it * 6f, Offset(70f, 70f), style = Stroke(1f)) }; drawCircle(Color(0xFFFF8054), 16f, Offset(70f, 70f)) }
                    else -> { withTransform({ rotate(-12f, Offset(70f, 70f)) }) { drawRoundRect(RoadInk.copy(.12f), Offset(23f,32f), Size(100f,87f), CornerRadius(25f)); drawRoundRect(Color.White.copy(.85f), Offset(18f,22f), Size(100f,87f), CornerRadius(25f)); drawLine(Color(0xFFFF8054), Offset(40f,111f), Offset(95f,111f), strokeWidth=6f, cap=StrokeCap.Round) } }
                }
                // These two accent dots are drawn after the scene branch, so they appear on every
                // scene and on top of its shapes.
                drawCircle(RoadOrange, 4f, Offset(122f, 22f)); drawCircle(RoadInk.copy(.25f), 2.5f, Offset(14f, 103f))
            }
        }
        // GARAGE replaces the icon with MotyarGarageStage stretched to full width at 85dp tall. It
        // sits centred over the canvas drawing.
        if (scene == RoadScene.GARAGE) MotyarGarageStage(Modifier.fillMaxWidth().height(85.dp).background(RoadInk, RoundedCornerShape(14.dp)))
        else if (scene !in listOf(RoadScene.SUPPORT, RoadScene.FAMILY, RoadScene.RADIO)) Icon(roadIcon(scene), null, if(scene == RoadScene.ANALYSIS) Modifier.size(31.dp) else Modifier.size(38.dp), tint = RoadInk)
    }
}

@Composable
fun RoadHeader(title: String, subtitle: String, scene: RoadScene, label: String = "موتیار / همراه مسیر") {
    // The graphic is placed first and the text column second inside the same Box. Where the two
    // overlap, the text draws on top.
    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(25.dp)).background(roadTone(scene))) {
        RoadGraphic(scene, Modifier.size(104.dp).align(Alignment.CenterEnd).padding(end = 4.dp))
        // The text column takes 69% of the width, leaving the end side for the 104dp graphic
        // aligned to CenterEnd.
        Column(Modifier.fillMaxWidth(.69f).padding(start = 18.dp, top = 20.dp, end = 8.dp, bottom = 22.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Text(label, color = RoadInk.copy(.66f), fontSize = 9.sp, fontWeight = FontWeight.Medium)
            Text(title, color = RoadInk, fontSize = 23.sp, fontWeight = FontWeight.Bold, lineHeight = 33.sp)
            Text(subtitle, color = RoadInk.copy(.78f), fontSize = 11.sp, lineHeight = 20.sp)
        }
    }
}

@Composable
fun RoadEmpty(title: String, detail: String, scene: RoadScene) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(Color.White).padding(22.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The circular clip also trims the canvas and any GARAGE stage to the 92dp circle.
        // RoadGraphic fills the box, so its grid unit here is 92dp divided by 140.
        Box(Modifier.size(92.dp).clip(CircleShape).background(roadTone(scene))) { RoadGraphic(scene, Modifier.fillMaxSize()) }
        Text(title, color = RoadInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(detail, color = muted, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 22.sp)
    }
}

@Composable
fun RoadSection(title: String, subtitle: String = "", scene: RoadScene = RoadScene.HISTORY) {
    Row(Modifier.fillMaxWidth().padding(top = 5.dp), horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(30.dp).clip(RoundedCornerShape(10.dp)).background(roadTone(scene)), contentAlignment = Alignment.Center) { Icon(roadIcon(scene), null, Modifier.size(17.dp), tint = RoadInk) }
        // A blank subtitle is skipped entirely rather than leaving an empty line.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Text(title, fontSize = 17.sp, fontWeight = FontWeight.Bold); if (subtitle.isNotBlank()) Small(subtitle) }
    }
}

@Composable
fun RoadStepProgress(current: Int, total: Int, label: String) {
    Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
        // The counter reads fa(current), then the Persian word for "of", then fa(total). For
        // example, current 2 with total 5 shows 2 of 5.
        Row(verticalAlignment = Alignment.CenterVertically) { Text(label, fontSize = 13.sp, fontWeight = FontWeight.Bold); Spacer(Modifier.weight(1f)); Text(fa(current) + " از " + fa(total), color = accent, fontSize = 12.sp) }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // One segment is drawn per step, and segments with an index below current are filled.
            // With current 2 and total 5, segments 0 and 1 are orange and 2 to 4 take the line
            // colour. Each segment animates its colour when current changes, and its label
            // includes the index so the animations stay distinct. A total of 0 or less draws no
            // segments, and a current above total fills them all.
            repeat(total) { index -> val color by animateColorAsState(if (index < current) RoadOrange else line, label = "step-$index"); Box(Modifier.weight(1f).height(5.dp).clip(CircleShape).background(color)) }
        }
    }
}

@Composable
fun RoadNotice(title: String, subtitle: String = "", urgent: Boolean = false) {
    // The urgent flag switches both the background, amber instead of the fixed light tone, and the
    // icon, Info instead of Lightbulb.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(17.dp)).background(if (urgent) amber else Color(0xFFE8EDF7)).padding(14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        Icon(if (urgent) Icons.Rounded.Info else Icons.Rounded.Lightbulb, null, modifier = Modifier.size(19.dp), tint = RoadInk)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) { Text(title, fontSize = 12.sp, fontWeight = FontWeight.Medium, lineHeight = 21.sp); if (subtitle.isNotBlank()) Text(subtitle, color = muted, fontSize = 11.sp, lineHeight = 20.sp) }
    }
}

@Composable
fun RoadTimelineRecord(record: Record, onClick: () -> Unit) {
    // Only fuel, insurance and problem kinds get their own scene, and every other kind, including
    // unknown ones, is shown as SERVICE.
    val scene = when(record.kind) { "fuel" -> RoadScene.FUEL; "insurance" -> RoadScene.POLICY; "problem" -> RoadScene.PROBLEM; else -> RoadScene.SERVICE }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // The timeline rail is a dot and a line of a fixed 85dp height, so it does not stretch or
        // shrink with the card beside it.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) { Box(Modifier.padding(top = 20.dp).size(11.dp).clip(CircleShape).background(RoadOrange)); Box(Modifier.width(1.dp).height(85.dp).background(line)) }
        StudioPressable(onClick, Modifier.weight(1f), Color.White, RoundedCornerShape(20.dp)) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) { Icon(roadIcon(scene), null, Modifier.size(19.dp), tint = accent); Text(record.text("title").ifBlank { "ثبت سابقه" }, Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.Bold); Icon(Icons.AutoMirrored.Rounded.ArrowForward, null, Modifier.size(17.dp), tint = muted) }
                // The cost text appears only when number("cost") returns a value.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { Small(PersianDate.display(record.text("date"))); record.number("cost")?.let { Text(money(it), fontSize = 12.sp, fontWeight = FontWeight.Medium) } }
                if (record.text("note").isNotBlank()) Small(record.text("note"))
                // Problem records always show a result line, with a placeholder when resolution is
                // blank.
                if (record.kind == "problem") { val r = record.text("resolution"); Small("نتیجه: " + r.ifBlank { "هنوز ثبت نشده" }) }
                // A nonblank conflict field adds an urgent notice asking the user to review
                // changes coming from two devices.
                if (record.conflict.isNotBlank()) RoadNotice("نیازمند بررسی تغییرات دو دستگاه", urgent = true)
            }
        }
    }
}

@Composable
fun RoadNextAction(car: Record, records: List<Record>, onOpen: () -> Unit) {
    // The car record is combined with its own records that are not deleted and not themselves
    // cars, and then passed to upcoming. The first entry returned, or null when there is none,
    // drives the card.
    val next = upcoming((listOf(car) + records.filter { it.kind != "car" && it.vehicleId == car.id && !it.deleted })).firstOrNull()
    StudioPressable(onOpen, Modifier.fillMaxWidth(), Color.White, RoundedCornerShape(22.dp)) {
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(34.dp).clip(RoundedCornerShape(15.dp)).background(amber), contentAlignment = Alignment.Center) { Icon(Icons.Rounded.EventAvailable, null, tint = RoadInk) }
            // When next is null, both the title and the due line fall back to fixed prompts asking
            // the user to record a due date.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) { Text("قدم بعدیِ ماشینت", color = muted, fontSize = 11.sp); Text(next?.record?.text("title") ?: "موعد بعدی را ثبت کن", fontSize = 13.sp, fontWeight = FontWeight.Bold); Text(next?.let(::dueText) ?: "هنوز موعدی در سوابق ثبت نشده است.", color = accent, fontSize = 11.sp) }
            Icon(Icons.AutoMirrored.Rounded.ArrowForward, null, Modifier.size(18.dp), tint = RoadInk)
        }
    }
}
