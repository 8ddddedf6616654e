package ir.ellaro.car

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Stops observing the lifecycle and closes the speaker when the effect leaves composition. */
class PersianSpeakerDisposableEffect(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val speaker: PersianSpeaker
) : DisposableEffectResult {
    /**
     * The observer is removed before closing, so no later lifecycle event reaches a closed
     * speaker.
     */
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        speaker.close()
    }
}
