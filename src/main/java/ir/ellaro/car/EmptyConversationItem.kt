/*
 * Shows the empty-list placeholder, choosing its message by whether the search query holds any
 * non-blank text.
 */
package ir.ellaro.car

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun EmptyConversationItem(query: MutableState<String>) {
        Small(if (query.value.isBlank()) "اینجا هنوز گفتگویی نیست." else "گفتگویی پیدا نشد.")
}
