package ir.ellaro.car

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.RecordVoiceOver
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val carCaution = Color(0xFFF8C96B)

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
            CompanionOrb(Modifier.size(40.dp))
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text("از ماشینت بپرس", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // A null record still gets a prompt, so a conversation can start before any car is
                // registered.
                Text(
                    if (record == null) "شروع گفتگو، حتی بدون ثبت خودرو" else "همراهِ بررسی و نگهداری ${record.text("title")}",
                    color = Color(0xFFCFDCEC), fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Button(
                onClick = { onRoute("voice-assistant") }, modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(13.dp), colors = ButtonDefaults.buttonColors(containerColor = roadOrange),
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

@Composable
fun CompanionOrb(modifier: Modifier, compact: Boolean = false) {
    val transition = rememberInfiniteTransition(label = "companionIdle")
    // Glow swings between 0.67 and 1 and back, never reaching zero, so the orb always stays
    // visible. The compact orb pulses faster, at 1,700 ms per leg instead of 2,200.
    val glow = transition.animateFloat(
        0.67f,
        1f,
        infiniteRepeatable(tween(if (compact) 1_700 else 2_200), RepeatMode.Reverse),
        label = "companionGlow",
    ).value
    Canvas(modifier) {
        val center = Offset(size.width / 2f, size.height / 2f)
        // Using the shorter side keeps every circle inside a non-square canvas.
        val radius = size.minDimension / 2f
        drawCircle(Color(0xFF96DCE8).copy(alpha = 0.22f * glow), radius * 0.92f, center)
        // Plus blending adds these colours onto the halo drawn first, so draw order decides the
        // brightness of the core.
        drawCircle(Color(0xFFDDF3FA).copy(alpha = 0.85f * glow), radius * 0.27f, center, blendMode = BlendMode.Plus)
        drawCircle(Color(0xFFF28A43).copy(alpha = 0.48f * glow), radius * 0.17f, center, blendMode = BlendMode.Plus)
    }
}

@Composable private fun CarListenPrompt(busy: Boolean, onListen: () -> Unit) {
    Row(
        Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The button is disabled while busy so a second listen cannot start over one in progress.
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
 * Next odometer reading at which any known service interval comes due, or null when the odometer
 * is missing or no interval is positive.
 */
private fun Record.nextServiceKm(): Double? {
    val current = number("odometer") ?: return null
    // Each interval rounds the odometer up to its next multiple, and the smallest wins. Odometer
    // 12,300 with oil 5,000 and coolant 40,000 gives 15,000 and 40,000, so 15,000. A reading
    // already on a multiple returns itself. Non-positive intervals are dropped so zero never
    // becomes a divisor.
    return listOf("oil_change_interval", "engine_filter_interval", "cabin_filter_interval", "coolant_interval")
        .mapNotNull { number(it) }.filter { it > 0 }.minOfOrNull { kotlin.math.ceil(current / it) * it }
}
