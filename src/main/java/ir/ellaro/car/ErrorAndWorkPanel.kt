/*
 * Shows the error text and then the message of the latest failed background work; both inputs are
 * Compose state, so a change to either redraws the panel.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.work.WorkInfo

fun interface ErrorAndWorkPanel {
    @Composable
    fun invoke(panel:ColumnScope)
}

internal class ErrorAndWorkPanelImpl(
    private val error: MutableState<String>,
    private val work: State<List<WorkInfo>>
) : ErrorAndWorkPanel {
    @Composable
    override fun invoke(panel: ColumnScope) {
        Text(error.value, color = RoadInk)
        // This is the last failed entry in list order, not by time, and it is null when nothing
        // failed, so only the error text shows.
        val failed = work.value.lastOrNull { it.state == WorkInfo.State.FAILED }
        failed?.outputData?.getString("message")?.let { RadioSmall(it) }
    }
}
