/*
 * Shows one small row with the space downloaded music files take, in whole megabytes.
 */
package ir.ellaro.car

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class DownloadSizeNote(
    private val context: Context,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Integer division truncates, so 1,999,999 bytes becomes 1 before it is passed to fa.
        RadioSmall("دانلودها: " + fa(MusicFiles.bytes(context) / 1_000_000) + " از ۱۰۰۰ مگابایت · فقط با انتخاب تو دانلود می\u200Cشود.")
    }
}
