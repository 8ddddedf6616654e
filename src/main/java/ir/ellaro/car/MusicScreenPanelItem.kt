/*
 * Renders a lazy-list item as a light-tinted Panel that shows the shared error message and
 * WorkManager job states.
 */
package ir.ellaro.car

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.work.WorkInfo

internal class MusicScreenPanelItem(
    private val error: MutableState<String>,
    private val work: State<List<WorkInfo>>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // A fresh ErrorAndWorkPanelImpl is built on each recomposition, receiving the same error
        // and work state holders.
        Panel(background = Color(0xFFFFEEE7), content = { ErrorAndWorkPanelImpl(error, work).invoke(this) })
    }
}
