package ir.ellaro.car

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sin

/** مشاهدهٔ Lifecycle که هنگام توقف اپ، گویندهٔ صوتی را متوقف می‌کند. */
@Composable
private fun rememberPersianSpeakerObserver(owner: LifecycleOwner, speaker: PersianSpeaker) =
    DisposableEffect(owner, speaker) {
        // Only ON_STOP is handled, so speech that was cut off does not resume on ON_START.
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_STOP) speaker.stop()
            }
        owner.lifecycle.addObserver(observer)
        // Stopping here as well means speech does not outlive the composable. It also stops when
        // owner or speaker change, and removing the observer drops its reference to the old
        // speaker.
        onDispose {
            owner.lifecycle.removeObserver(observer)
            speaker.stop()
        }
    }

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
        val radius = min(size.width, size.height) * 0.32f

        drawCircle(
            Brush.radialGradient(listOf(Color(0xFF41669A).copy(alpha = .45f), Color.Transparent)),
            radius * 1.6f,
            center,
        )
        // Rings have radii 1.1r, 1.34r and 1.58r with alpha .13, .17 and .21, all inside the 1.6r
        // glow.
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

        // The 2.6r square puts the arc at radius 1.3r, outside the orb. startAngle sweeps 0 to 360
        // once every 5 seconds.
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
                // abs(sin) keeps each bar's half-height between 0.28 and 0.80 of the radius. Each
                // bar is shifted 0.6 rad from its neighbour, and angle times 4π gives four pulses
                // per 5-second cycle. At angle 0 the middle bar sits at 0.28r.
                radius * (0.28f + 0.52f * abs(
                    sin(angle * PI.toFloat() * 4 + (index - 3) * 0.6f),
                ))
            } else {
                // While inactive, every bar has the same 0.32r half-height.
                radius * 0.32f
            }
            // Bars sit 0.2r apart with index 3 on the centre, so the outer bars reach ±0.6r.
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
            Icon(icon, null, tint = roadOrange, modifier = Modifier.size(29.dp))
            Text(title, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Small(subtitle)
        }
    }
}
