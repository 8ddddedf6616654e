/*
 * Undoes a Compose DisposableEffect: dispose() detaches the lifecycle observer from its owner,
 * then closes the StarterSound player if one was given.
 */
package ir.ellaro.car

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class MotyarExperienceSettingsDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val player: StarterSound?
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        player?.close()
    }
}
