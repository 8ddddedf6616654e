/*
 * Writes the JSON, indented by two spaces, to the URI's stream, and fails with an error when no
 * stream opens.
 */
package ir.ellaro.car

import android.content.Context
import android.net.Uri

import org.json.JSONObject

internal fun writeExportFile(context: Context, uri: Uri, json: JSONObject) {
    context.contentResolver.openOutputStream(uri)?.use {
        it.write(json.toString(2).toByteArray())
    } ?: error("فایل باز نشد")
}
