package ir.ellaro.car

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class EmptyConversationItem(private val query: MutableState<String>) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Whitespace-only queries count as blank, so they get the first message.
        Small(if (query.value.isBlank()) "اینجا هنوز گفتگویی نیست." else "گفتگویی پیدا نشد.")
    }
}
