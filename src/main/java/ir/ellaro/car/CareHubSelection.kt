package ir.ellaro.car

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private fun readGuide(state: MutableState<CareGuide?>): CareGuide? = state.value

private fun readText(state: MutableState<String>): String = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readOrbValue(state: State<Float>): Float = state.value

private fun setGuide(state: MutableState<CareGuide?>, value: CareGuide?) { state.value = value }

private fun writeText(state: MutableState<String>, value: String) { state.value = value }

// Selects the given guide and clears the problem, so the problem sheet closes as the guide opens.
internal fun selectGuide(
    guide: CareGuide,
    guideState: MutableState<CareGuide?>,
    textState: MutableState<String>,
) {
    // The text is emptied whenever a guide is chosen, even if that guide was already selected.
    setGuide(guideState, guide); writeText(textState, "")
}

// Opens the problem sheet for query: clears the selected guide and the safe-place tick, which every
// problem asks for anew.
internal fun resetAsk(
    query: String,
    queryState: MutableState<String>,
    guideState: MutableState<CareGuide?>,
    safeStopState: MutableState<Boolean>,
) {
    // All three writes happen in one call, so the new query never sits beside an earlier guide or
    // a true flag.
    writeText(queryState, query); setGuide(guideState, null); writeFlag(safeStopState, false)
}
