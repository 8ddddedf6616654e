/*
 * Renders a reminder settings block inside a Compose column: a switch bound to the shared
 * reminders state and saved under the "enabled" preference key, a notification-permission status
 * line, and buttons to request permission or open this package's system notification settings.
 */
package ir.ellaro.car

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.app.NotificationManagerCompat

@Composable
internal fun ColumnScope.AccountReminderSettings(
    context: Context,
    requestNotifications: () -> Unit,
    prefs: SharedPreferences,
    reminders: MutableState<Boolean>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Heading("اعلان روی گوشی")
            Small("رایگان و مستقل از پیامک")
        }
        val reminderOn = reminders.value
        // Updates the state first so the switch redraws, then saves the flag with apply; only when
        // enabling does it request permission and run ReminderWorker.check.
        Switch(checked = reminderOn, onCheckedChange = { enabled ->
            reminders.value = enabled
            prefs.edit().putBoolean("enabled", enabled).apply()
            if (enabled) {
                requestNotifications()
                ReminderWorker.check(context)
            }
        })
    }
    // This is read during composition and nothing here observes it, so the line changes only when
    // something else recomposes the block.
    Small(
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) "مجوز اعلان فعال است"
        else "مجوز اعلان غیرفعال است"
    )
    TextButton(onClick = requestNotifications) { Text("درخواست مجوز اعلان") }
    // Passing the package name targets this app's own notification settings page.
    TextButton(onClick = {
        context.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        )
    }) { Text("باز کردن تنظیمات اعلان" + "ها") }
    Small("بررسی دوره‌ای انجام می‌شود؛ زمان نمایش می‌تواند تحت تأثیر تنظیمات باتری گوشی باشد.")
}
