/*
 * With a non-null Uri, stores the result of readPhoto under "photo" and removes "photoSource"; a
 * null Uri changes nothing.
 */
package ir.ellaro.car

import android.content.Context
import android.net.Uri

internal suspend fun storeLegacyPhoto(
    fields: MutableMap<String, String>,
    context: Context,
    uri: Uri?
) = uri?.let { fields["photo"] = readPhoto(context, it); fields.remove("photoSource") }
