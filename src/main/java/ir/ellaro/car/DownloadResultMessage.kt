/*
 * Renders one lazy-list row with the failure text that a download work item put in its output
 * data.
 */
package ir.ellaro.car

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.work.WorkInfo

internal class DownloadResultMessage(
    private val failed: WorkInfo,
) {
    @Composable
    fun LazyItemScope.Content() {
        // A fixed fallback text is shown when the output data has no "message" key.
        Text(failed.outputData.getString("message") ?: "دانلود کامل نشد؛ دوباره تلاش کنید.", color = MaterialTheme.colorScheme.error)
    }
}
