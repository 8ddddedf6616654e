/*
 * Shows trip-readiness progress by counting the true entries in checks against the number of
 * labels, both as text and as a progress bar.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier

@Composable
internal fun ColumnScope.TripSectionContent(
    checks: SnapshotStateMap<String, Boolean>,
    labels: List<String>
) {
    RoadSection("آمادگی سفر", scene = RoadScene.TRIP)
    // Only true values are counted, so keys stored as false add nothing.
    val count = checks.values.count { it }
    Text("${fa(count)} از ${fa(labels.size)} مورد مرور شده", style = MaterialTheme.typography.titleLarge)
    // The lambda recounts each time it is read; for example, 3 true entries out of 8 labels give
    // 0.375.
    LinearProgressIndicator(
        { checks.values.count { it }.toFloat() / labels.size },
        Modifier.fillMaxWidth(), color = accent, trackColor = blue
    )
    Small("این فهرست کمکی است؛ جای بررسی فنی و تأیید ایمنی خودرو را نمی‌گیرد.")
}
