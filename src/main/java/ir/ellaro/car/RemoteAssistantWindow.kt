package ir.ellaro.car

import android.animation.ValueAnimator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.json.JSONObject

@Composable
fun RemoteAssistantWindow(vm: CarViewModel, car: Record?, anchor: Rect?, onClose: () -> Unit, onReminder: (JSONObject) -> Unit) {
    val exiting = remember { mutableStateOf(false) }
    val progress = remember { Animatable(0f) }
    // Keyed on exiting, so flipping it cancels any running entry animation and reverses from the
    // current progress. onClose runs only once progress reaches 0.
    LaunchedEffect(exiting.value) {
        // With system animations off the duration is zero, so the exit completes immediately.
        progress.animateTo(if (exiting.value) 0f else 1f, tween(durationMillis = if (ValueAnimator.areAnimatorsEnabled()) 320 else 0, easing = FastOutSlowInEasing))
        if (exiting.value) onClose()
    }
    // A dismiss request only starts the exit animation. The window closes after it finishes.
    Dialog(
        onDismissRequest = { exiting.value = true },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            RemoteAssistantBoxContent(progress, anchor, exiting, car, vm, onReminder)
        }
    }
}
