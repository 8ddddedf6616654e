/*
 * Reads a document's whole content as UTF-8 text in buffered chunks, and returns null when no
 * input stream opens.
 */
package ir.ellaro.car

import android.content.Context
import android.net.Uri

import java.io.ByteArrayOutputStream

internal fun Context.readCarFile(uri: Uri): String? = contentResolver.openInputStream(uri)?.use { input ->
val output = ByteArrayOutputStream()
val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
while (true) {
val read = input.read(buffer)
if (read == -1) break
output.write(buffer, 0, read)
// The check runs after each chunk, so the import stops once the buffered bytes reach 20,000,000.
require(output.size() < 20_000_000)
}
output.toByteArray().toString(Charsets.UTF_8)
}
