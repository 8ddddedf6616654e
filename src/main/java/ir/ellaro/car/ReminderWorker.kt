/*
 * Background job that posts car maintenance reminders. schedule registers a run every six hours
 * and check queues one to run now; each run loads the current space's records from the app
 * repository, passes them through upcoming, and notifies for the items that are close to due. A
 * flag stored per day in the "reminders" preferences limits each record to one notification per
 * space per day.
 */
package ir.ellaro.car

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import android.content.Context
import java.time.LocalDate
import java.util.concurrent.TimeUnit

class ReminderWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val context = applicationContext
        val preferences = context.getSharedPreferences("reminders", Context.MODE_PRIVATE)
        // A missing "enabled" flag counts as on. Skipped runs return success so WorkManager does
        // not retry them.
        if (!preferences.getBoolean("enabled", true) ||
            !NotificationManagerCompat.from(context).areNotificationsEnabled()
        ) {
            return Result.success()
        }
        // From Android 13 posting needs the runtime POST_NOTIFICATIONS grant, so without it the
        // run ends quietly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return Result.success()
        }

        // This requires the application context to be a CarApp, or the cast throws.
        val repository = (context as CarApp).repo
        val manager =
            context.getSystemService(NotificationManager::class.java)!!
        // Creating a channel whose id already exists does not add a second one, so calling this on
        // every run is allowed.
        manager.createNotificationChannel(
            NotificationChannel(
                "maintenance",
                "یادآور خودرو",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                enableVibration(true)
            }
        )
        val dueItems = upcoming(
            repository.dao.all(repository.space.value)
        )
        dueItems.filter {
            // Items fire when exactly 30, 7, 1 or 0 days are left, once overdue, or when 500 km or
            // less remain. For example, days = 8 with km = 1200 is skipped, but days = 8 with km =
            // 450 fires.
            it.days in listOf(30L, 7L, 1L, 0L) ||
                it.days != null && it.days < 0 ||
                it.km != null && it.km <= 500.0
        }.forEach {
            // Space, record id and today's date make the key, so a record alerts again on a later
            // day but not twice in one day.
            val key = "${repository.space.value}:${it.record.id}:${LocalDate.now()}"
            if (!preferences.getBoolean(key, false)) {
                val intent = PendingIntent.getActivity(
                    context,
                    0,
                    Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                val notification =
                    NotificationCompat.Builder(context, "maintenance")
                        .setSmallIcon(R.drawable.ic_car)
                        .setContentTitle("${it.car}؛ ${it.record.text("title")}")
                        .setContentText(dueText(it))
                        .setContentIntent(intent)
                        .setAutoCancel(true)
                        .build()
                try {
                    // Using the key's hash as the notification id means the same key maps to the
                    // same notification slot.
                    manager.notify(key.hashCode(), notification)
                    // The flag is saved only after notify succeeds, so a reminder blocked by a
                    // SecurityException can be tried again on a later run that same day.
                    preferences.edit().putBoolean(key, true).apply()
                } catch (_: SecurityException) {
                    // Notification permission was revoked; skip this reminder.
                }
            }
        }
        return Result.success()
    }

    companion object {
        /**
         * KEEP leaves an existing schedule alone, so repeated calls do not restart the six-hour
         * period.
         */
        fun schedule(context: Context) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "car-reminders",
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<ReminderWorker>(
                    6,
                    TimeUnit.HOURS
                ).build()
            )
        }

        /**
         * REPLACE cancels any pending immediate check and queues a new one in its place.
         */
        fun check(context: Context) {
            WorkManager.getInstance(context).enqueueUniqueWork(
                "car-reminders-now",
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<ReminderWorker>().build()
            )
        }
    }
}
