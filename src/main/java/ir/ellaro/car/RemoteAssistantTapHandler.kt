/*
 * Implements a pointer handler that runs a tap detector with empty callbacks, so the taps it
 * receives cause no action.
 */
package ir.ellaro.car

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Consumes taps without acting on them.
internal object RemoteAssistantTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { }
    }
}
