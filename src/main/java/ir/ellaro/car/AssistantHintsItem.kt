/*
 * Builds a lazy-list item that shows contextual assistant hints for the given car record and
 * current rows, and writes a tapped hint into the shared input text.
 */
package ir.ellaro.car

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/**
 * Reading rows.value inside the item means the hints recompose whenever that list changes.
 */
internal fun AssistantHintsItem(
    car: Record?,
    text: MutableState<String>,
    rows: State<List<Record>>,
): @Composable LazyItemScope.() -> Unit = {
    // Picking a hint puts it into the assistant's input field.
    val onHintClick = remember(text) { { hint: String -> text.value = hint } }
    ContextualAssistantHints(car, rows.value, onHintClick)
}
