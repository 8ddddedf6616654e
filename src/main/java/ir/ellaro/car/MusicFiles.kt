/*
 * Keeps downloaded music under filesDir/drive-music as pairs of "‹id›.audio" and "‹id›.json"
 * files, and queues one background download per track through WorkManager. Every path is built
 * from an id checked by safe(), and root() creates the folder on each call.
 */
package ir.ellaro.car

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.File
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

internal object MusicFiles {
    const val MAX_TRACK = 50_000_000L
    const val MAX_LIBRARY = 1_000_000_000L
    val lock = Mutex()
    fun root(c: Context) = File(c.filesDir, "drive-music").apply { mkdirs() }
    /**
     * Allows only 36 characters of lowercase hex and hyphens, so an id cannot carry a path
     * separator or dots; any other id throws IllegalArgumentException.
     */
    fun safe(id: String) { require(id.matches(Regex("[0-9a-f-]{36}"))) }
    fun audio(c: Context, id: String): File { safe(id); return File(root(c), "$id.audio") }
    fun meta(c: Context, id: String): File { safe(id); return File(root(c), "$id.json") }
    // Only metadata files whose audio file exists; unreadable entries are skipped.
    fun tracks(c: Context) = root(c).listFiles().orEmpty()
        .filter { it.extension == "json" }
        .mapNotNull { runCatching { JSONObject(it.readText()).takeIf { t -> audio(c, t.getString("id")).isFile } }.getOrNull() }
    /**
     * Counts every file in the folder, metadata included.
     */
    fun bytes(c: Context) = root(c).listFiles().orEmpty().sumOf { it.length() }
    fun workName(id: String) = "music-download-$id"
    fun download(c: Context, t: JSONObject) {
        val request = OneTimeWorkRequestBuilder<MusicDownloadWorker>()
            .setInputData(workDataOf("track" to t.toString()))
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .addTag("music-download")
            .addTag("track:" + t.getString("id"))
            .build()
        // KEEP with a per-track unique name means a second request while one is pending keeps the
        // first, so tapping twice queues one job, which waits for a network connection.
        WorkManager.getInstance(c).enqueueUniqueWork(workName(t.getString("id")), ExistingWorkPolicy.KEEP, request)
    }
}
