package ir.ellaro.car

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

@Suppress("SpellCheckingInspection")
/**
 * عکس انتخاب شده را می‌خواند و نتیجه را در پیوست می‌گذارد.
 */
internal suspend fun readAttachment(context: Context, uri: Uri, attachment: MutableState<String>) {
    // The value is replaced only after readPhoto returns; if it throws, the old attachment stays.
    attachment.value = readPhoto(context, uri)
}
