/*
 * Builds the item renderer for a vertical timeline of vehicle events in a lazy list. The returned
 * lambda takes an index, reads that event from the list, and fades and slides its row in once per
 * event id. Each row has a dot-and-line marker next to a white clickable card showing the event's
 * date, type, status, title, subtitle and value. The card's click action and its trailing badge
 * both depend on whether the event has documents or journal memories. With either, a click calls
 * onOpen with the event. With neither, it calls onEdit and the badge offers an add icon.
 */
package ir.ellaro.car

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Returns a composable lambda for the caller to use as item content, rather than drawing anything
 * itself. The index must lie in 0 until items.size, or items[index] throws
 * IndexOutOfBoundsException. The list is captured when this function is called, so the lambda
 * always reads from that list.
 */
internal fun livingPassportItemContent(
    items: List<VehicleEvent>,
    onOpen: (VehicleEvent) -> Unit,
    onEdit: () -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val event = items[index]
    val animation = remember(event.id) { Animatable(0f) }
    LaunchedEffect(event.id) {
        // Both remember and LaunchedEffect are keyed on event.id. If the same event recomposes, it
        // keeps its finished animation. If a different event lands at this index, it gets a new
        // Animatable at 0 and animates again to 1 over 650 ms.
        animation.animateTo(
            1f,
            animationSpec = tween(
                durationMillis = 650,
                easing = FastOutSlowInEasing
            )
        )
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer {
                // At value 0, alpha is 0.54 and the row sits 10 px to the left. At 0.5, alpha is
                // 0.77 with a 5 px shift. At 1, the row is fully opaque and in place. translationX
                // is in pixels, not dp. Because the value is read inside the graphicsLayer block,
                // each frame updates only the layer.
                this.alpha = 0.54f + (0.46f * animation.value)
                translationX = -10f * (1f - animation.value)
            },
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Timeline marker: dot followed by a vertical connector line
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                modifier = Modifier
                    .padding(top = 18.dp)
                    .size(11.dp)
                    .clip(CircleShape)
                    .background(RoadOrange)
            )
            // The connector has a fixed 70 dp height, so it does not follow the height of the card
            // beside it.
            Box(
                modifier = Modifier
                    .width(1.dp)
                    .height(70.dp)
                    .background(line)
            )
        }
        // weight(1f) gives the card all the width left after the 11 dp marker and the 10 dp
        // spacing. The click branch uses the same flags as the badge below, so changing one means
        // changing the other.
        Surface(
            onClick = {
                if (event.hasDocuments || event.hasJournalMemories) onOpen(event) else onEdit()
            },
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(20.dp),
            color = Color.White
        ) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A 999 dp corner radius is larger than half the chip's height, so the chip
                    // renders as a pill filled with the event's own color.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(event.color)
                            .padding(horizontal = 10.dp, vertical = 5.dp)
                    ) {
                        Text(
                            text = event.dateText,
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Black,
                            color = Color.White
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = event.typeLabel,
                        style = MaterialTheme.typography.bodySmall,
                        color = textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The weighted spacer takes up the free width, which pushes the status text to
                    // the end of the header row.
                    Spacer(Modifier.weight(1f))
                    // The status turns green only once progress reaches 1f or more. For example,
                    // 0.99 still shows in orange.
                    Text(
                        text = event.statusText,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.ExtraBold,
                        color = if (event.progress >= 1f) successGreen else RoadOrange
                    )
                }
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(
                        text = event.title,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.ExtraBold,
                        color = Color.Black,
                        maxLines = 2
                    )
                    // The subtitle ends with an ellipsis after two lines, while the title above is
                    // cut off at two lines without one.
                    Text(
                        text = event.subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = textSecondary,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = event.value,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Black,
                        color = Color.Black
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Documents win when both flags are true, so the label shows, for example,
                        // "3 doc" in blue, with no plural form. Memories alone show just the count
                        // in yellow. With neither flag the text is empty, and only the add icon
                        // appears.
                        Text(
                            text = when {
                                event.hasDocuments -> "${event.documentCount} doc"
                                event.hasJournalMemories -> event.memoryCount.toString()
                                else -> ""
                            },
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Bold,
                            color = when {
                                event.hasDocuments -> accentBlue
                                event.hasJournalMemories -> warningYellow
                                else -> textSecondary
                            }
                        )
                        // The icon, its content description and its tint follow the same
                        // precedence as the text above. The document and memory cases share one
                        // description, and the empty case uses another.
                        Icon(
                            imageVector = when {
                                event.hasDocuments -> Icons.Default.AttachFile
                                event.hasJournalMemories -> Icons.Default.PhotoCamera
                                else -> Icons.Default.Add
                            },
                            contentDescription = when {
                                event.hasDocuments -> "مشاهده"
                                event.hasJournalMemories -> "مشاهده"
                                else -> "افزودن"
                            },
                            modifier = Modifier.size(15.dp),
                            tint = when {
                                event.hasDocuments -> accentBlue
                                event.hasJournalMemories -> warningYellow
                                else -> textSecondary
                            }
                        )
                    }
                }
            }
        }
    }
}
