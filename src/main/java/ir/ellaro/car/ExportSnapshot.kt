/*
 * Runs the snapshot copy on the IO dispatcher, sets a success or failure message, and always
 * clears the export name and exporting flag afterwards.
 */
package ir.ellaro.car

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportSnapshot(
    snapshot: File,
    context: Context,
    uri: Uri,
    exportFile: MutableState<String>,
    message: MutableState<String>,
    exporting: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) { copySnapshot(snapshot, context, uri, exportFile) }
        message.value = "گزارش ذخیره شد؛ فایل شامل اطلاعات خودروی شماست"
    } catch (_: Exception) {
        message.value = "ذخیره گزارش انجام نشد؛ دوباره امتحان کن"
    } finally {
        // The snapshot is deleted only while exportFile is still set, so this check must run
        // before the next line clears it.
        if (exportFile.value.isNotBlank()) snapshot.delete()
        exportFile.value = ""
        exporting.value = false
    }
}
