/*
 * Copies a snapshot file into the output stream opened for a content URI and returns the number of
 * bytes copied.
 */
package ir.ellaro.car

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File

internal suspend fun copySnapshot(
    snapshot: File,
    context: Context,
    uri: Uri,
    exportFile: MutableState<String>,
): Long {
    // Throws unless an export name is set and the snapshot is a regular file.
    require(exportFile.value.isNotBlank() && snapshot.isFile)
    val output = context.contentResolver.openOutputStream(uri) ?: error("output")
    return output.use { stream -> snapshot.inputStream().use { it.copyTo(stream) } }
}
