/*
 * Shows the current invite code with a short note and a share button. The button wraps an
 * ACTION_SEND text/plain intent in a system chooser.
 */
package ir.ellaro.car

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** نمایش کد دعوت خانواده و اشتراک‌گذاری آن. */
internal class FamilyInviteContent(
    val context: Context,
    val invite: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        Heading(invite.value)
        Small("کد یک\u200cبارمصرف را فقط برای فرد موردنظر بفرستید.")
        // invite.value is read on tap, so the shared message carries the latest code even if the
        // state changed after composing.
        TextButton(onClick = {
            context.startActivity(Intent.createChooser(Intent("android.intent.action.SEND").setType("text/plain").putExtra("android.intent.extra.TEXT", "کد دعوت خودروی خانوادگی در اپ خودروی من: ${invite.value}"), "اشتراک\u200cگذاری کد"))
        }) {
            Text("اشتراک\u200cگذاری کد")
        }
    }
}
