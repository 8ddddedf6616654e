/*
 * Holds an intro's observable phase: begin() leaves NEW only once, for PLAYING or, when disabled,
 * DONE; finish() always sets DONE.
 */
package ir.ellaro.car

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MotyarIntroState {
    var phase by mutableStateOf(IntroPhase.NEW)
        private set

    fun begin(enabled: Boolean) {
        if (phase == IntroPhase.NEW) phase = if (enabled) IntroPhase.PLAYING else IntroPhase.DONE
    }

    fun finish() { phase = IntroPhase.DONE }
}
