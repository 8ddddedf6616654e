package ir.ellaro.car

import android.animation.ValueAnimator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import org.json.JSONObject

/**
 * Applies the given padding and then consumes the same amount as window insets, so inset-aware
 * modifiers further down do not add the system bars a second time; clipToBounds keeps children
 * from drawing outside the column.
 */
@Composable
fun SafeAppContent(
    padding: PaddingValues,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .consumeWindowInsets(padding)
            .clipToBounds(),
        content = content
    )
}

@Composable
fun DashboardService(
    title: String,
    detail: String,
    art: ServiceArt,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    onClick: () -> Unit
) {
    // The lifecycle state is collected as Compose state, so leaving or returning to RESUMED
    // recomposes this card and can switch the warning pulse off or on.
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    // Shared pulse value read by the warning illustration: 1f is the resting look and 0.48f is the
    // faintest point of a pulse.
    val pulse = remember { Animatable(1f) }
    // Motion runs only for WARNING art while the screen is resumed and the system animator setting
    // allows animations; every other art keeps the pulse at 1f.
    val warningMotion = art == ServiceArt.WARNING &&
        warningMotionAllowed(lifecycleState.isAtLeast(Lifecycle.State.RESUMED), ValueAnimator.areAnimatorsEnabled())
    // Keyed on warningMotion, so the effect restarts whenever the flag flips; snapping to 1f first
    // means a pulse cut off mid-fade never leaves the icon dimmed.
    LaunchedEffect(warningMotion) {
        pulse.snapTo(1f)
        if (!warningMotion) return@LaunchedEffect
        // Two cycles of 260 ms down to 0.48 and 360 ms back up, 620 ms each and about 1240 ms in
        // all, after which the value rests at 1f until the flag changes again.
        repeat(2) {
            pulse.animateTo(0.48f, tween(260))
            pulse.animateTo(1f, tween(360))
        }
    }
    // The card fills the height its parent gives it, so cards placed side by side in a row can
    // share one height whatever their text length.
    StudioPressable(onClick, modifier.fillMaxHeight(), Color.White, RoundedCornerShape(21.dp)) {
        Column(
            Modifier.fillMaxWidth().padding(13.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Compact cards shrink the drawing from 57dp to 42dp. The pulse value is passed on as
            // a plain float and read on each recomposition.
            ServiceIllustration(
                art,
                Modifier.size(if (compact) 42.dp else 57.dp),
                pulse.value
            )
            Text(
                title,
                color = RoadInk,
                fontSize = if (compact) 12.sp else 13.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                detail,
                color = muted,
                fontSize = 10.sp,
                lineHeight = 16.sp
            )
        }
    }
}

/**
 * Kept as a plain function of two booleans so the gating rule can be checked without a
 * composition: motion needs both a resumed screen and enabled animations.
 */
fun warningMotionAllowed(resumed: Boolean, animations: Boolean): Boolean =
    resumed && animations

@Composable
fun ServiceIllustration(
    art: ServiceArt,
    modifier: Modifier = Modifier,
    pulse: Float = 1f
) {
    // Each art value maps to its own accessibility description. The when has no else branch, so
    // adding an art value fails to compile until it is given a description here and a drawing
    // below.
    val description = when (art) {
        ServiceArt.POLICE -> "تصویرسازی افسر راهور"
        ServiceArt.ANALYSIS -> "تصویرسازی بررسی خودرو"
        ServiceArt.PROBLEM -> "تصویرسازی خودرو و ابزار بررسی"
        ServiceArt.WARNING -> "نماد نمایشی چراغ هشدار"
        ServiceArt.SERVICE -> "تصویرسازی جعبه ابزار سرویس"
        ServiceArt.SUPPORT -> "تصویرسازی کارشناس پشتیبانی"
        ServiceArt.RADIO -> "نماد کوچک موسیقی"
    }
    // The test tag is built from the lowercased enum name, for example WARNING gives
    // "service-art-warning".
    Canvas(
        modifier
            .testTag("service-art-${art.name.lowercase()}")
            .semantics { contentDescription = description }
    ) {
        // Separate x and y factors map the 100x100 design space onto the canvas; a 114 by 114 px
        // canvas gives r = s = 1.14, while a non-square canvas stretches circles into ovals.
        val r = size.width / 100f
        val s = size.height / 100f
        val navy = Color(0xFF24354F)
        val blue = Color(0xFF5076B0)
        val orange = Color(0xFFF47B49)
        val cream = Color(0xFFFFEBDD)
        // Person and analysis art sit on a cool backdrop; the other arts get a warm one.
        val accent = when (art) {
            ServiceArt.POLICE, ServiceArt.ANALYSIS, ServiceArt.SUPPORT -> Color(0xFFEDF2FA)
            else -> Color(0xFFFFF0E5)
        }
        // Drawing coordinates are in a 100x100 space scaled to the canvas size.
        withTransform({
            // Scaling about the origin also scales stroke widths, so a 7f stroke becomes about 8
            // px at a factor of 1.14.
            scale(r, s, Offset.Zero)
        }) {
            // A radius of 47 around the centre leaves a 3-unit margin inside the canvas; the faint
            // oval below it spans x 12 to 90 and serves as a ground shadow.
            drawCircle(accent, 47f, Offset(50f, 50f))
            drawOval(navy.copy(alpha = 0.09f), Offset(12f, 81f), Size(78f, 11f))
            when (art) {
                // Police and support share the torso, neck, face and ears. Only the headgear and
                // chest detail differ, and both end with the same mouth arc.
                ServiceArt.POLICE, ServiceArt.SUPPORT -> {
                    val isPolice = art == ServiceArt.POLICE
                    val shirt = Path().apply {
                        moveTo(17f, 90f); lineTo(21f, 70f)
                        quadraticBezierTo(25f, 59f, 40f, 58f); lineTo(60f, 58f)
                        quadraticBezierTo(78f, 59f, 81f, 72f); lineTo(85f, 90f); close()
                    }
                    drawPath(shirt, Brush.linearGradient(
                        listOf(Color(0xFFFDFDFF), Color(0xFFBFCFE6)),
                        Offset(25f, 58f), Offset(78f, 92f)
                    ))
                    // Drawn after the shirt and before the face, so the face oval covers the top
                    // of the neck and only its lower part shows above the collar.
                    drawRoundRect(Color(0xFFD89B78), Offset(43f, 49f), Size(15f, 19f), CornerRadius(5f, 5f))
                    drawOval(
                        Brush.linearGradient(listOf(Color(0xFFFFDDBD), Color(0xFFE4AD86))),
                        Offset(31f, 20f),
                        Size(39f, 42f)
                    )
                    drawCircle(Color(0xFFE4AD86), 4f, Offset(31f, 42f))
                    drawCircle(Color(0xFFE4AD86), 4f, Offset(70f, 42f))
                    // Police branch: a cap with band and round emblem, two dark lens shapes joined
                    // by a bridge line with a white glint, diagonal orange straps with white
                    // centre lines, and a small chest rectangle.
                    if (isPolice) {
                        val policeCap = Path().apply {
                            moveTo(26f, 29f); lineTo(30f, 13f)
                            quadraticBezierTo(50f, 4f, 72f, 16f)
                            lineTo(76f, 30f); close()
                        }
                        drawPath(policeCap, Brush.verticalGradient(listOf(blue, navy), startY = 10f, endY = 35f))
                        drawRoundRect(navy, Offset(27f, 27f), Size(49f, 8f), CornerRadius(5f, 5f))
                        drawCircle(Color(0xFFF4C15F), 4f, Offset(51f, 20f))
                        drawLine(navy, Offset(34f, 39f), Offset(66f, 39f), 3f)
                        drawRoundRect(navy, Offset(34f, 36f), Size(13f, 10f), CornerRadius(3f, 3f))
                        drawRoundRect(navy, Offset(54f, 36f), Size(13f, 10f), CornerRadius(3f, 3f))
                        drawLine(Color.White.copy(alpha = 0.55f), Offset(36f, 38f), Offset(41f, 38f), 1.5f)
                        drawLine(orange, Offset(30f, 65f), Offset(35f, 88f), 7f)
                        drawLine(orange, Offset(70f, 65f), Offset(65f, 88f), 7f)
                        drawLine(Color.White, Offset(31f, 66f), Offset(35f, 85f), 1.5f)
                        drawLine(Color.White, Offset(69f, 66f), Offset(65f, 85f), 1.5f)
                        drawRoundRect(navy, Offset(56f, 72f), Size(10f, 12f), CornerRadius(2f, 2f))
                    } else {
                        // Support branch: the arc runs from 175° through 365°, and with 0° at
                        // three o'clock and clockwise sweep it passes over the top of the head;
                        // ear pads, a boom line ending in an orange tip, two eyes and an orange
                        // chest block follow.
                        drawArc(
                            navy, 175f, 190f, false,
                            Offset(27f, 15f), Size(46f, 48f),
                            style = Stroke(7f, cap = StrokeCap.Round)
                        )
                        drawRoundRect(blue, Offset(24f, 33f), Size(9f, 23f), CornerRadius(4f, 4f))
                        drawRoundRect(blue, Offset(68f, 33f), Size(9f, 23f), CornerRadius(4f, 4f))
                        drawLine(navy, Offset(72f, 54f), Offset(59f, 60f), 3f, StrokeCap.Round)
                        drawCircle(orange, 3f, Offset(57f, 60f))
                        drawCircle(navy, 2f, Offset(41f, 41f)); drawCircle(navy, 2f, Offset(59f, 41f))
                        drawRoundRect(orange, Offset(42f, 69f), Size(16f, 18f), CornerRadius(5f, 5f))
                    }
                    // Drawn last so it sits on top of the face in both branches; the sweep from
                    // 15° to 155° covers the lower part of a small oval, giving an upturned mouth.
                    drawArc(
                        Color(0xFFB66E57),
                        15f,
                        140f,
                        false,
                        Offset(43f, 45f),
                        Size(14f, 8f),
                        style = Stroke(1.8f, cap = StrokeCap.Round)
                    )
                }
                // The car is drawn first, so the magnifier or the wrench and badge overlap it.
                ServiceArt.ANALYSIS, ServiceArt.PROBLEM -> {
                    illustratedCar(navy, blue)
                    if (art == ServiceArt.ANALYSIS) {
                        // magnifier and bars
                        drawLine(blue, Offset(70f, 65f), Offset(85f, 84f), strokeWidth = 10f, cap = StrokeCap.Round)
                        // A navy disc of radius 22 under a light disc of radius 17 leaves a 5-unit
                        // rim; the handle was drawn before them, so the lens covers its upper end.
                        drawCircle(navy, 22f, Offset(62f, 44f))
                        drawCircle(Color(0xFFE9F4FF), 17f, Offset(62f, 44f))
                        // The three bars end at the same baseline, y 54 (44+10, 36+18, 30+24), so
                        // they read as a bar chart inside the lens.
                        drawRoundRect(blue, Offset(50f, 44f), Size(5f, 10f), CornerRadius(2f, 2f))
                        drawRoundRect(orange, Offset(59f, 36f), Size(5f, 18f), CornerRadius(2f, 2f))
                        drawRoundRect(blue, Offset(68f, 30f), Size(5f, 24f), CornerRadius(2f, 2f))
                        drawArc(Color.White, 205f, 70f, false, Offset(47f, 29f), Size(30f, 30f), style = Stroke(2f, cap = StrokeCap.Round))
                    } else {
                        // wrench
                        val pivot = Offset(75f, 43f)
                        // The rotation turns about pivot, inside the wrench handle, and applies only to
                        // this block. The badge drawn after it stays upright.
                        withTransform({ rotate(28f, pivot) }) {
                            drawRoundRect(orange, Offset(69f, 33f), Size(12f, 48f), CornerRadius(6f, 6f))
                            drawCircle(orange, 14f, Offset(75f, 29f))
                            drawRect(cream, Offset(70f, 14f), Size(10f, 16f))
                            drawCircle(Color.White, 3f, Offset(75f, 73f))
                        }
                        // Badge in the upper left: a short vertical stroke from y 18 to 26 over a
                        // dot at y 32 on a pale disc.
                        drawCircle(Color(0xFFFFE0CE), 13f, Offset(23f, 25f))
                        drawLine(orange, Offset(23f, 18f), Offset(23f, 26f), 3f, StrokeCap.Round)
                        drawCircle(orange, 2f, Offset(23f, 32f))
                    }
                }
                ServiceArt.WARNING -> {
                    // The halo's alpha scales with pulse, from 0.12 at rest down to about 0.058 at
                    // pulse 0.48.
                    drawCircle(orange.copy(alpha = 0.12f * pulse), 42f, Offset(50f, 49f))
                    // The apex sits at (50,16); quadratic curves round off the two bottom corners
                    // instead of leaving sharp points.
                    val tri = Path().apply {
                        moveTo(50f, 16f); lineTo(87f, 78f); quadraticBezierTo(90f, 84f, 81f, 84f)
                        lineTo(19f, 84f); quadraticBezierTo(10f, 84f, 14f, 78f); close()
                    }
                    // Only the lower gradient colour fades with the pulse, and its alpha is
                    // clamped to 0.48..1 whatever pulse the caller passes; the upper colour stays
                    // fully opaque.
                    drawPath(tri, Brush.verticalGradient(listOf(Color(0xFFFFD395), orange.copy(alpha = pulse.coerceIn(0.48f, 1f))), startY = 16f, endY = 84f))
                    // The same path is stroked after it is filled, so the outline sits on top of
                    // the fill edge.
                    drawPath(tri, Color(0xFFC66735), style = Stroke(3f, join = StrokeJoin.Round))
                    drawLine(navy, Offset(50f, 39f), Offset(50f, 57f), 7f, StrokeCap.Round)
                    drawCircle(navy, 4f, Offset(50f, 69f))
                    drawLine(Color.White.copy(alpha = 0.7f), Offset(32f, 62f), Offset(47f, 33f), strokeWidth = 2f, cap = StrokeCap.Round)
                }
                ServiceArt.SERVICE -> {
                    // The handle loop spans y 19 to 43 and the box drawn next starts at y 32, so
                    // only the upper part of the handle stays visible.
                    drawRoundRect(navy, Offset(33f, 19f), Size(34f, 24f), CornerRadius(6f, 6f), style = Stroke(7f))
                    drawRoundRect(
                        Brush.verticalGradient(listOf(Color(0xFF6A8CBE), navy), startY = 31f, endY = 86f),
                        Offset(12f, 32f), Size(76f, 54f), CornerRadius(11f, 11f)
                    )
                    drawLine(Color(0xFF92AACB), Offset(16f, 52f), Offset(84f, 52f), 2f)
                    drawRoundRect(orange, Offset(43f, 47f), Size(14f, 15f), CornerRadius(3f, 3f))
                    drawLine(Color.White.copy(alpha = 0.45f), Offset(23f, 38f), Offset(65f, 38f), 2f, StrokeCap.Round)
                }
                ServiceArt.RADIO -> {
                    // Headband arc and two ear cups; the bars that follow sit at x 41, 51 and 61
                    // and are centred on y 60, with the middle one 30 units tall (45 to 75) and
                    // the outer ones 16 (52 to 68).
                    drawArc(navy, 185f, 175f, false, Offset(21f, 16f), Size(58f, 62f), style = Stroke(9f, cap = StrokeCap.Round))
                    drawRoundRect(blue, Offset(15f, 45f), Size(16f, 33f), CornerRadius(7f, 7f))
                    drawRoundRect(blue, Offset(69f, 45f), Size(16f, 33f), CornerRadius(7f, 7f))
                    (0..2).forEach { i ->
                        val x = 41f + i * 10f
                        val h = if (i == 1) 30f else 16f
                        drawLine(orange, Offset(x, 60f - h / 2), Offset(x, 60f + h / 2), 5f, StrokeCap.Round)
                    }
                }
            }
        }
    }
}

/** Side-view car drawn in the 100x100 illustration space. */
private fun DrawScope.illustratedCar(navy: Color, blue: Color) {
    // Uses raw design-space coordinates, so it only lands correctly when called inside the 100x100
    // scale transform set up by ServiceIllustration.
    val body = Path().apply {
        moveTo(11f, 66f); lineTo(15f, 53f); lineTo(27f, 49f); lineTo(38f, 32f)
        quadraticBezierTo(42f, 28f, 60f, 31f); lineTo(76f, 49f); lineTo(87f, 54f)
        lineTo(91f, 70f); lineTo(88f, 77f); lineTo(13f, 77f); close()
    }
    // The gradient runs from the roof line at y 31 to just below the sill at y 77, going light to
    // dark down the body.
    drawPath(body, Brush.verticalGradient(
        listOf(Color(0xFFABC1DF), blue, navy),
        startY = 31f,
        endY = 78f
    ))
    val cabin = Path().apply {
        moveTo(33f, 49f); lineTo(42f, 35f); lineTo(57f, 35f); lineTo(70f, 49f); close()
    }
    drawPath(cabin, Color(0xFFDDEAF7))
    drawLine(blue, Offset(51f, 35f), Offset(51f, 49f), 2f)
    // Two wheels centred at x 28 and 76 on y 75, each three rings of radius 10, 5 and 2; drawn
    // after the body, they overlap its bottom edge, which ends at y 77.
    listOf(28f, 76f).forEach { centre ->
        drawCircle(navy, 10f, Offset(centre, 75f))
        drawCircle(Color(0xFFC7D5E6), 5f, Offset(centre, 75f))
        drawCircle(Color.White, 2f, Offset(centre, 75f))
    }
    // Headlight at the front left, then a white highlight line along the side.
    drawRoundRect(Color(0xFFFFDFAD), Offset(13f, 58f), Size(12f, 5f), CornerRadius(2f, 2f))
    drawLine(Color.White.copy(alpha = 0.6f), Offset(30f, 56f), Offset(63f, 56f), 2f, StrokeCap.Round)
}

/** Compact radio card; the full radio sheet opens on tap. */
@Composable
fun RadioDashboardStrip(onOpen: () -> Unit) {
    // Shared by the two square skip tiles and the play tile's height, so all three line up in the
    // row.
    val controlHeight = 62.dp
    // The whole card is one click target. The inner skip and play tiles have no handlers of their
    // own, so a tap anywhere in the card only calls onOpen.
    Surface(
        onClick = onOpen,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("compact-radio-card"),
        shape = RoundedCornerShape(21.dp),
        color = Color.White,
        border = BorderStroke(1.dp, line)
    ) {
        Row(
            Modifier
                .padding(10.dp)
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            Box(
                Modifier
                    .size(controlHeight)
                    .clip(RoundedCornerShape(18.dp))
                    .background(accentSoft),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Rounded.SkipPrevious,
                    null,
                    tint = navy
                )
            }
            // This tile and the text column both take weight 1f, so they split the width left
            // after the two 62dp tiles, the icon and the gaps equally between them.
            Box(
                Modifier
                    .weight(1f)
                    .height(controlHeight)
                    .clip(RoundedCornerShape(18.dp))
                    .background(navy),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "پخش",
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Box(
                Modifier
                    .size(controlHeight)
                    .clip(RoundedCornerShape(18.dp))
                    .background(accentSoft),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Rounded.SkipNext,
                    null,
                    tint = navy
                )
            }
            Column(
                Modifier
                    .weight(1f)
                    .padding(horizontal = 5.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Center
            ) {
                Text("موسیقی", fontWeight = FontWeight.Bold, fontSize = 12.sp, color = RoadInk)
                // Limited to one line with an ellipsis so a narrow card keeps its 62dp row height.
                Text(
                    "برای انتخاب لیست باز شود",
                    color = muted,
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Icon(
                Icons.Rounded.LibraryMusic,
                null,
                tint = accent
            )
        }
    }
}

/**
 * fetchCatalog is a parameter so callers and tests can supply their own catalog source; by default
 * it calls the view model's repository API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RadioGlassSheet(
    vm: CarViewModel,
    onClose: () -> Unit,
    fetchCatalog: suspend () -> JSONObject = { vm.repo.api.call("/v1/music/catalog") }
) {
    // skipPartiallyExpanded makes the sheet open straight to full height with no half-open stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // onClose serves both the sheet's own dismiss request from a swipe or scrim tap and the close
    // button below, so both paths share one handler.
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 30.dp, topEnd = 30.dp),
        containerColor = Color(0xFFF8FAFD).copy(alpha = 0.88f),
        scrimColor = RoadInk.copy(alpha = 0.30f),
        dragHandle = {
            Box(
                Modifier
                    .padding(top = 10.dp)
                    .size(width = 44.dp, height = 5.dp)
                    .clip(RoundedCornerShape(50))
                    .background(line)
            )
        }
    ) {
        // The content takes 91% of the height the sheet offers it.
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.91f)
                .testTag("radio-glass-sheet")
        ) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "پخش با بستن پنل ادامه دارد",
                    Modifier.weight(1f),
                    color = muted,
                    fontSize = 10.sp
                )
                // This button only calls onClose. The line beside it tells the user that playback
                // continues after the panel is closed.
                IconButton(onClick = onClose) {
                    Icon(
                        Icons.Rounded.Close,
                        contentDescription = "بستن شیشه‌ای",
                        tint = RoadInk
                    )
                }
            }
            // The weighted box gives the music screen all the height left under the header row;
            // compact mode and the same fetchCatalog are passed straight through.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                MusicScreen(vm, compact = true, fetchCatalog = fetchCatalog)
            }
        }
    }
}
