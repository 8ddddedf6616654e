package ir.ellaro.car

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws the dashboard warning glyph for the given kind; unknown kinds fall back to a circled exclamation mark.
@Composable
fun DashboardGlyph(
    kind: String,
    modifier: Modifier = Modifier,
    color: Color = roadOrange,
) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // The padding keeps stroke width and round caps from clipping at the edges; w and h below
        // are the padded size.
        Canvas(modifier = Modifier.fillMaxSize().padding(6.dp)) {
            val w = size.width
            val h = size.height
            val stroke = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
            when (kind) {
                "battery" -> {
                    drawRect(color, topLeft = androidx.compose.ui.geometry.Offset(w * 0.1f, h * 0.25f), size = androidx.compose.ui.geometry.Size(w * 0.8f, h * 0.5f), style = stroke)
                    drawLine(color, androidx.compose.ui.geometry.Offset(w * 0.2f, h * 0.15f), androidx.compose.ui.geometry.Offset(w * 0.35f, h * 0.15f), strokeWidth = 3.dp.toPx()); drawLine(color, androidx.compose.ui.geometry.Offset(w * 0.65f, h * 0.15f), androidx.compose.ui.geometry.Offset(w * 0.8f, h * 0.15f), strokeWidth = 3.dp.toPx())
                    // The plus terminal goes on the left and the minus on the right.
                    drawLine(color, androidx.compose.ui.geometry.Offset(w * 0.2f, h * 0.5f), androidx.compose.ui.geometry.Offset(w * 0.4f, h * 0.5f), strokeWidth = 2.dp.toPx()); drawLine(color, androidx.compose.ui.geometry.Offset(w * 0.3f, h * 0.4f), androidx.compose.ui.geometry.Offset(w * 0.3f, h * 0.6f), strokeWidth = 2.dp.toPx())
                    drawLine(color, androidx.compose.ui.geometry.Offset(w * 0.6f, h * 0.5f), androidx.compose.ui.geometry.Offset(w * 0.8f, h * 0.5f), strokeWidth = 2.dp.toPx())
                }
                "engine" -> {
                    val p = Path().apply { moveTo(w * 0.2f, h * 0.3f); lineTo(w * 0.35f, h * 0.3f); lineTo(w * 0.4f, h * 0.2f); lineTo(w * 0.66f, h * 0.2f); lineTo(w * 0.72f, h * 0.35f); lineTo(w * 0.9f, h * 0.35f); lineTo(w * 0.9f, h * 0.7f); lineTo(w * 0.7f, h * 0.7f); lineTo(w * 0.6f, h * 0.8f); lineTo(w * 0.25f, h * 0.8f); lineTo(w * 0.2f, h * 0.6f); close() }
                    drawPath(p, color, style = stroke)
                }
                "oil" -> {
                    val p = Path().apply { moveTo(w * 0.15f, h * 0.35f); lineTo(w * 0.48f, h * 0.35f); lineTo(w * 0.78f, h * 0.15f); lineTo(w * 0.87f, h * 0.24f); lineTo(w * 0.6f, h * 0.65f); lineTo(w * 0.15f, h * 0.65f); close() }
                    drawPath(p, color, style = stroke)
                    drawLine(color, androidx.compose.ui.geometry.Offset(w * 0.18f, h * 0.2f), androidx.compose.ui.geometry.Offset(w * 0.4f, h * 0.2f), strokeWidth = 2.dp.toPx())
                    drawCircle(color, radius = w * 0.055f, center = androidx.compose.ui.geometry.Offset(w * 0.85f, h * 0.77f))
                }
                "heat" -> {
                    // The corner radius is half the tube width (0.1 of 0.2), so both ends are
                    // fully rounded.
                    drawRoundRect(color, topLeft = androidx.compose.ui.geometry.Offset(w * 0.4f, h * 0.1f), size = androidx.compose.ui.geometry.Size(w * 0.2f, h * 0.58f), cornerRadius = androidx.compose.ui.geometry.CornerRadius(w * 0.1f, w * 0.1f), style = stroke)
                    // The bulb is filled and overlaps the tube, whose bottom is at 0.68 while the
                    // bulb centre is at 0.72.
                    drawCircle(color, radius = w * 0.16f, center = androidx.compose.ui.geometry.Offset(w * 0.5f, h * 0.72f))
                    repeat(3) { i -> val y = h * (0.25f + i * 0.15f); drawLine(color, androidx.compose.ui.geometry.Offset(w * 0.66f, y), androidx.compose.ui.geometry.Offset(w * 0.87f, y), strokeWidth = 2.dp.toPx()) }
                }
                "tyre" -> {
                    // The path is never closed, so the top of the tyre outline stays open.
                    val p = Path().apply { moveTo(w * 0.22f, h * 0.15f); quadraticBezierTo(w * 0.03f, h * 0.48f, w * 0.21f, h * 0.82f); lineTo(w * 0.79f, h * 0.82f); quadraticBezierTo(w * 0.97f, h * 0.48f, w * 0.78f, h * 0.15f) }
                    drawPath(p, color, style = stroke)
                    drawLine(color, androidx.compose.ui.geometry.Offset(w * 0.5f, h * 0.25f), androidx.compose.ui.geometry.Offset(w * 0.5f, h * 0.55f), strokeWidth = 3.dp.toPx(), cap = StrokeCap.Round)
                    drawCircle(color, radius = 2.dp.toPx(), center = androidx.compose.ui.geometry.Offset(w * 0.5f, h * 0.67f))
                    // Tread marks sit just below the bottom edge at x fractions 0.28, 0.42, 0.56
                    // and 0.70.
                    repeat(4) { i -> val x = w * (0.28f + i * 0.14f); drawLine(color, androidx.compose.ui.geometry.Offset(x, h * 0.83f), androidx.compose.ui.geometry.Offset(x, h * 0.92f), strokeWidth = 2.dp.toPx()) }
                }
                else -> {
                    // Using the smaller side keeps the ring inside non-square bounds: at 100 by 60
                    // the radius is 21.6, so the 43.2 diameter fits the 60 height.
                    drawCircle(color, radius = minOf(w, h) * 0.36f, center = androidx.compose.ui.geometry.Offset(w / 2f, h / 2f), style = stroke)
                    // "abs" gets only the ring, leaving its centre empty for the text label drawn
                    // after the Canvas.
                    if (kind != "abs") {
                        drawLine(color, androidx.compose.ui.geometry.Offset(w * 0.5f, h * 0.28f), androidx.compose.ui.geometry.Offset(w * 0.5f, h * 0.56f), strokeWidth = 3.dp.toPx(), cap = StrokeCap.Round)
                        drawCircle(color, radius = 2.dp.toPx(), center = androidx.compose.ui.geometry.Offset(w * 0.5f, h * 0.7f))
                    }
                }
            }
        }
        // The "ABS" label is a sibling of the Canvas, not drawn inside it, so the Box centres it
        // over the ring and the 6.dp padding does not apply to it.
        if (kind == "abs") Text("ABS", color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
