package ir.ellaro.car

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Returns a lazy-list item body whose click handler is remembered per text state, so
 * recompositions reuse it.
 */
internal fun AssistantIntroItem(
    text: MutableState<String>,
): @Composable LazyItemScope.() -> Unit = {
    // Picking an intent puts it into the assistant's input field.
    val onIntentClick = remember(text) { { intent: String -> text.value = intent } }
    StudioChatIntro(onIntentClick)
}
