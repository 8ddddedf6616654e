package ir.ellaro.car

import android.content.Context
import android.net.Uri

internal class ServiceWizardPhotoLoader(
    private val form: MutableMap<String, String>,
    private val context: Context,
    private val uri: Uri,
) {
    /** Stores the photo read from [uri] and drops the photo source marker. */
    suspend fun load() {
        form["photo"] = readPhoto(context, uri)
        // If readPhoto throws, the source marker stays and no photo is stored.
        form.remove("photoSource")
    }
}
