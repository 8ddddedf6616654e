/*
 * Shows the remote assistant as a full-screen dialog that animates open from an anchor rectangle
 * and animates closed before reporting dismissal. RemoteAssistantWindow owns an exiting flag and a
 * progress value from 0 to 1. RemoteAssistantBoxContent reads progress to place, size, fade and
 * round the panel, and sets exiting from the backdrop or the close button. Setting exiting
 * restarts the effect, which animates progress back to 0 and only then calls onClose.
 */
package ir.ellaro.car

import android.animation.ValueAnimator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.json.JSONObject
import kotlin.math.roundToInt

@Composable
fun RemoteAssistantWindow(vm: CarViewModel, car: Record?, anchor: Rect?, onClose: () -> Unit, onReminder: (JSONObject) -> Unit) {
    // Only set to true here, never back, so a close request cannot be undone.
    val exiting = remember { mutableStateOf(false) }
    // Starts at 0 so the first effect run plays the opening animation.
    val progress = remember { Animatable(0f) }
    // Keyed on exiting, so a close request cancels an opening still in progress and reverses from
    // the current value.
    LaunchedEffect(exiting.value) {
        // With system animations disabled the duration is 0, so progress jumps to its target and
        // closing still reaches onClose.
        progress.animateTo(if (exiting.value) 0f else 1f, tween(durationMillis = if (ValueAnimator.areAnimatorsEnabled()) 320 else 0, easing = FastOutSlowInEasing))
        // Runs only after the animation completes, so the shrink is visible before the caller
        // removes the dialog.
        if (exiting.value) onClose()
    }
    // A back press also goes through the exit animation instead of closing at once.
    Dialog(
        onDismissRequest = { exiting.value = true },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        // The constraints supply maxWidth and maxHeight, which give the full-screen target
        // rectangle.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            RemoteAssistantBoxContent(progress, anchor, exiting, car, vm, onReminder)
        }
    }
}

/**
 * The window grows out of the remote key's bounds (anchor, window pixels) to the whole screen as
 * progress goes from 0 to 1, over a dimmed backdrop that starts the exit when tapped. The panel
 * swallows its own taps, so only the backdrop closes it. Inside is the full assistant chat.
 */
@Composable
fun BoxWithConstraintsScope.RemoteAssistantBoxContent(progress: Animatable<Float, AnimationVector1D>, anchor: Rect?, exiting: MutableState<Boolean>, car: Record?, vm: CarViewModel, onReminder: (JSONObject) -> Unit) {
    val density = LocalDensity.current; val p = progress.value
    // Both rectangles are in pixels; with anchor (100,200,200,300), full (0,0,1000,2000) and
    // p=0.5, bounds become (50,100,600,1150).
    val full = with(density) { Rect(0f, 0f, maxWidth.toPx(), maxHeight.toPx()) }
    // Without an anchor the window grows from the middle of the screen.
    val bounds = lerp(anchor ?: Rect(full.center, 0f), full, p)
    // The backdrop fades from clear to 45% black without a ripple.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f * p)).clickable(interactionSource = null, indication = null) { exiting.value = true })
    // The corner radius shrinks from 24dp at p=0 to square at p=1.
    Box(Modifier.offset { IntOffset(bounds.left.roundToInt(), bounds.top.roundToInt()) }.size(with(density) { bounds.width.toDp() }, with(density) { bounds.height.toDp() }).clip(RoundedCornerShape((24 * (1 - p)).dp)).background(RoadPaper).pointerInput(Unit, RemoteAssistantTapHandler)) {
        // The contents fade in with progress.
        Column(Modifier.fillMaxSize().graphicsLayer { alpha = p }) {
            Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The close button uses the same exit path as the backdrop.
                IconButton(onClick = { exiting.value = true }) { Icon(Icons.Rounded.Close, "بستن دستیار") }
                Text("دستیار موتیار", fontWeight = FontWeight.Bold)
            }
            // Weight 1 gives the chat all the height below the header row.
            Box(Modifier.weight(1f)) { AssistantScreen(car, vm, onReminder) }
        }
    }
}
