/*
 * Renders a small bold white padded text label whose caption switches on whether a car record is
 * present; the null case reuses the caption RemoteGarageIcon gives its add icon.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RoadGarageLabel(car: Record?) = Text(
    if (car == null) "معرفی خودرو" else "ورود به گاراژ",
    Modifier
        .padding(horizontal = 12.dp, vertical = 7.dp),
    Color.White,
    fontSize = 11.sp,
    fontWeight = FontWeight.Bold,
)
