/*
 * Runs the repository's cloud sync as unique background work that waits for a connected network.
 * doWork skips guest spaces, treats API statuses a retry can't fix as done, and retries other
 * failures with exponential backoff up to a limit.
 */
package ir.ellaro.car

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

/** Background cloud sync; runs once the network is connected and retries with backoff. */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val repo = (applicationContext as CarApp).repo
        // A guest space has nothing to sync, so it succeeds at once.
        if (repo.space.value == "guest") return Result.success()
        return try {
            repo.sync()
            Result.success()
        } catch (error: Exception) {
            when {
                // Statuses a retry can't fix end the work as done.
                error is ApiError && error.status in listOf(401, 402, 403, 404, 409, 422) ->
                    Result.success()
                // runAttemptCount starts at 0, so runs 0 to 5 retry and a seventh failing run ends
                // in failure.
                runAttemptCount < 6 -> Result.retry()
                else -> Result.failure()
            }
        }
    }

    companion object {
        fun enqueue(context: Context) {
            val request = OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // Appends behind pending or running sync work, or replaces a failed or cancelled chain
            // instead of inheriting its failure.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "cloud-sync", ExistingWorkPolicy.APPEND_OR_REPLACE, request,
            )
        }
    }
}
