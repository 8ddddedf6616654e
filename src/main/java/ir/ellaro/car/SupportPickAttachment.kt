/*
 * When invoked, this suspend action stores whatever readPhoto returns for uri in the shared
 * attachment state.
 */
package ir.ellaro.car

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal class SupportPickAttachment(
    private val context: Context,
    private val uri: Uri,
    private val attachment: MutableState<String>
) : suspend () -> Unit {
    override suspend fun invoke() {
        attachment.value = readPhoto(context, uri)
    }
}
