/*
 * Cleanup for a DisposableEffect: dispose() removes the observer from the owner's lifecycle, then
 * closes the optional StarterSound when present.
 */
package ir.ellaro.car

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class MotyarIntroDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val sound: StarterSound?
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        sound?.close()
    }
}
